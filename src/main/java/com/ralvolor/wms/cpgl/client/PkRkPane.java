/*
 * A list pane for one voucher type (the code passed in, "08" by default) whose inner IUPane is the
 * add and edit dialog for a voucher header and its detail rows. jbInit lays out the header inputs
 * and registers them with the EditPaneHelper, and init fills them from a selected row and loads
 * the details. On save, getNewData gathers the header and the new detail rows, which are committed
 * as an add or an update. The ERP chooser and notifyRecordHasChoosed fill the header and details
 * from an ERP voucher and then lock them. cbGhs and txtErpDjlsh are assigned only in jbInit, so
 * code that uses them depends on jbInit having run first.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.jkgl.client.ErpVoucherChoosePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class PkRkPane extends RkdPane {
    public PkRkPane(){
        // The no-argument form fixes the voucher type code to "08".
        this("08");
    }


    public PkRkPane(  String rklx) {
        // The column list mixes plain column names with ComboItem key and label pairs, and the
        // last argument is null.
        super(rklx, new Object[]{"ysdh" ,  new ComboItem("djbh" , "WMS单据号") , new ComboItem("djmc" ,
                "母托盘重量") , "zt" , "ysrq" , "scsj" , "ghs" , "ckbh rkck" , "yhm" , "sflz" , "zl" , "bz" , "shr" , "shsj" , "djlsh"} , null);
        // djlsh stays in the column list but is hidden from view; init reads it from the selected
        // row to decide whether details can be edited.
        hideColumn("djlsh");
    }

    @Override
    protected EditPaneRoot getIUPane(boolean updateSelected) {
        // An update opens with toAdd false, and only then is the selected row loaded through init.
        IUPane pane = new IUPane(!updateSelected);
        pane.setMainPane(this);
        if (updateSelected)
            pane.init(MainPaneHelper.constructSelectedRow(this));
        return pane;
    }

    /**
     * The add and edit dialog; as a RecordChooseListener it receives the ERP voucher picked
     * through the chooser dialog.
     */
    class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener{
        private final  RkdMxPane mx;
        private final JTextField txtYsdh;
        private final JComboBox cbZl;
        private final JComboBox cbRkck;
        private final JComboBox cbSflz;
        /**
         * These three are not final because jbInit creates them; cbZlx stays null without a zlx
         * column, and txtErpDjlsh stays null when ERP_inteface_mode is "0".
         */
        private   JComboBox cbGhs ;
        private   JComboBox cbZlx ;
        private JTextField txtErpDjlsh;
        private final EditPaneHelper eph;

        public  IUPane(boolean toAdd){
            super(toAdd);
            mx =  getDetailPane(true);
            txtYsdh   = ObjectFactory.createDjbhInputField(tableList);
            cbZl = ObjectFactory.createZlztComboBox();
            cbRkck   = ObjectFactory.createrkckComBox();
            cbSflz   = ObjectFactory.createSflzComBox();
            cbZlx = null;
            eph = new EditPaneHelper(PkRkPane.this);
            mx.setToInsert( toAdd) ;
            if(!toAdd)
                txtYsdh.setEnabled(false); //修改时ysdh是只读的。
            // 读写缓存所需要的id
            putClientProperty("boundsRecordID", this.getClass().getName());
            // Items "1" and "0" are each removed unless their setting is "1"; if only one item is
            // left, the combo is disabled so it cannot be changed.
            if(!"1".equals(ClientUtil.getConfig("lckz.qtrk_dycp"))){
                cbZl.removeItem("1");
            }
            if(!"1".equals(ClientUtil.getConfig("lckz.qtrk_bhgcp"))){
                cbZl.removeItem("0");
            }
            if(cbZl.getItemCount()==1) {
                cbZl.setEnabled(false);
            }
        }
        protected void init(Object newData){
            super.init(newData);
            Map old = (Map)newData;
            eph.showFieldsValue(old);
            //装载明细，然后根据明细是否出现下架，确定cbZl cbRkck等是否开放
            Object keyValue = old.get("ysdh");
            // With no ysdh, no details are loaded and the lock check is skipped.
            if( keyValue != null ){
                mx.loadData( keyValue );
                //检测是否有明细被下架了。
                for( int i = mx.getMainTableModel().getRowCount() - 1;  i >= 0 ;  i -- ){
                    if( ClientUtil.doubleValue( mx.getValueAt( i , "yapsl" ) ) != 0){
                        cbZl.setEnabled( false );
                        cbRkck.setEnabled( false );
                        cbSflz.setEnabled( false );
                        break;
                    }
                }
            }
            //新增或未关联ERP单据时，明细可修改。
            mx.tableDataChangable = toAdd  || ServerUtil.isNull( old.get("djlsh")) ;

        }

        protected Object getNewData(){
            Map nw = new HashMap();
            eph.fetchFieldsValue(nw);
            // zt is always sent as "0", and lx carries the type code given to the constructor.
            nw.put("zt"  , "0" );
            nw.put("lx" , rklx); //子类传入
            Vector <Map<String,String>> detailRecord = mx.constructedFromTable();
            // When editing, detail rows that already have an mxbh are dropped, so only rows added
            // in this session are sent.
            if(!toAdd){
                //如果是修改单据，那么明细中将已经保存在数据库中的明细给删除，只保留新的明细。
                for(int i=0; i<detailRecord.size(); i++){
                    Map<String,String> one = detailRecord.get(i) ;
                    String mxbh = one.get("mxbh");
                    if(!"".equals(mxbh) && mxbh != null)
                        detailRecord.remove(i--);
                }
            }
            nw.put("mx"  , detailRecord);
            return nw;
        }

        protected JPanel jbInit(AbstractButton cmdSave){
            JPanel mainPane = new JPanel();
            ZCFixPanel fp = new ZCFixPanel();
            mainPane.setLayout(new BorderLayout());
            mainPane.add(fp , BorderLayout.NORTH);
            mainPane.add(mx, BorderLayout.CENTER);

            // ERP inputs are shown only when the mode is not "0"; add mode gets a button that
            // opens the voucher chooser, and edit mode gets just a label.
            if(!"0".equals(ClientUtil.getConfig("ERP_inteface_mode"))){
                if(toAdd){
                    JButton cmdDjbhSelect = new ZCButton( getString("djbh")+" 提取(T)");
                    cmdDjbhSelect.setMargin(new Insets(0,  0, 0, 0));
                    fp.addComToModel( cmdDjbhSelect  , 2   );
                    ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
                }else{
                    fp.addComToModel( new JLabel( getString("djbh") )  , 2   );
                }

                JTextField txtDjbh = ObjectFactory.createReadableField(20);
                fp.addComToModel( txtDjbh  , 2  ,false  );
                eph.putFieldInput("djbh" , txtDjbh);

                // txtErpDjlsh is registered but never added to the panel, so it only holds djlsh
                // for save and is cleared after the ERP feedback.
                txtErpDjlsh =ObjectFactory.createReadableField(20);
                eph.putFieldInput("djlsh" , txtErpDjlsh);
            }

            cbGhs = ObjectFactory.createLyOrQxComp(getReportTitle() +"."+getString("ghs"));
            eph.addFieldInput( fp , "ghs" , cbGhs , 3 , false);
            fp.newLine();

            JTextField txtYsrq = ObjectFactory.createKprqField(tableList);
            eph.addFieldInput(  fp , "ysrq" , txtYsrq);

            eph.addFieldInput(  fp , "ysdh" , txtYsdh );

            // The zlx combo exists only when the table has a zlx column; otherwise cbZlx is null
            // and is passed to TextFieldGroup as null.
            if(findColumn("zlx")>=0){
                cbZlx =    ObjectFactory.createZlxComp(getReportTitle() );
                eph.addFieldInput(  fp , "zlx" , cbZlx);
            }
            // These are the starting selections: zl is set to "2" and sflz to "1".
            cbZl.setSelectedItem("2");
            eph.addFieldInput(  fp , "zl" , cbZl , 1, true);
            eph.putFieldInput("zl" , cbZl);

            cbSflz.setSelectedItem("1");
            addInputOn( fp , "sflz"  , cbSflz , true);
            eph.putFieldInput( "sflz"  , cbSflz );
            cbSflz.setToolTipText("红字扣减库存，蓝字递增库存");
            mx.cbSflz = cbSflz;
            fp.newLine();

            // A hidden rkck is still registered, so its value is still gathered on save.
            if(!isHideColumn("rkck"))
                eph.addFieldInput( fp , "rkck" , cbRkck );
            else
                eph.putFieldInput( "rkck" , cbRkck );

            JTextComponent txtBz =  ObjectFactory.createBzField();
            // bz spans 3 cells when rkck is shown and 5 when it is not, and it is registered only
            // when addInputOn returns true.
            if ( addInputOn(fp, "bz", txtBz, !isHideColumn("rkck")?3 : 5 ,  true ) )
                eph.putFieldInput(  "bz" , txtBz);

            JTextField txtYhm = ObjectFactory.createYhmField();
            addInputOn(fp, "yhm", txtYhm, true  );
            eph.putFieldInput(  "yhm" , txtYhm);

            new TextFieldGroup(new JComponent[]{txtYsrq, cbRkck, cbZl,cbZlx},  cmdSave);
            return mainPane;
        }

        @Override
        public boolean save(AbstractButton cmdSave) {
            Map d = (Map) getNewData();
            // Request code 1 adds and 2 updates, and both send param with the gathered map.
            ObjectFromServlet ofs = commitRequest(toAdd ? 1 : 2, new Object[]{param, d});
            if (SecureAccesser.isSuccess(ofs, this)) {
                // The values the server returns are merged into d before d becomes the new table
                // row.
                d.putAll((Map) ofs.getReturnedValue());
                if (toAdd) {
                    addRow( MainPaneHelper.toTableRow( PkRkPane.this ,d ) );
                    // Only when the chooser exists and the saved voucher carries djlsh: the chosen
                    // ERP row is removed from the chooser, the hidden djlsh is cleared, and
                    // request 6 sends the voucher id, djlsh and ysdh. If that request fails, only
                    // a warning is shown and the save still counts as successful.
                    if(ERP_voucher_choosePane != null && ! ClientUtil.isNull(d.get("djlsh"))){
                        //入库单保存了ERP单号时，向ERP反馈单据已接收
                        ERP_voucher_choosePane.deleteSelectedRow();
                        txtErpDjlsh.setText(null);
                        ObjectFromServlet ofs2 =SecureAccesser.commitRequest( Catalog.YEWU_JKGL  ,
                                6  ,
                                new String[]{lastERPVoucherID , (String) d.get("djlsh") , (String) d.get("ysdh") } );
                        if(!ofs2.isSuccess())
                            ZCFixPanel.showMessageDialog(this,   "入库单已经成功保存，但往ERP反馈单据已接收操作失败。\n" +
                                    ofs2.getReturnedValue() , 2 );
                    }
                    // With command right 128, if any detail row has wapsl > 0 or has both rksl and
                    // yapsl at 0, the dialog closes and instruction generation starts.
                    if( ClientUtil.hasCommandRight(moduleID,128)){
                        String sql = "SELECT 2 FROM cprkdmx_v WHERE ysdh=? AND (wapsl>0 OR (rksl=0 AND yapsl=0))"  ;
                        if(ClientUtil.checkHasAnyRecord(sql,d.get("ysdh"))){
                            SwingUtilities.getWindowAncestor(this).dispose();
                            generateIntruction(null);
                        }
                    }
                } else {
                    //更新左侧的主面板的相关行的内容
                    MainPaneHelper.updateRow( PkRkPane.this  ,  d , getSelectedRow() );
                    //更新右侧的主面板的相相关内容
                    getMx().loadData( getDetailArgument(getSelectedRow()));
                }
            }
            return ofs.isSuccess();
        }

        /////////////////////////读取ERP数据/////////////////////////////////////////////////
        ErpVoucherChoosePane ERP_voucher_choosePane;
        String lastERPVoucherID ;
        String lastERPVoucherDetailFetchSql  ;
        /**
         * The chooser is built once and cached, and its id "qtrkd" is kept in lastERPVoucherID for
         * the detail SQL lookup and the feedback request.
         */
        public MainPaneRoot getDataStorePane() {
            String id = "qtrkd" ;
            if(ERP_voucher_choosePane==null){
                ERP_voucher_choosePane = new ErpVoucherChoosePane( new Object[]{ "djlsh" , "ysdh" , "zlx" , "kprq" , "yhm" ,
                        new ComboItem( "ghs" , getString("ghs")) , "ddbh" , "bz" , "sflz" , "zl"  ,}  ,   id ) ;
                ERP_voucher_choosePane.hideColumn("sflz");
                ERP_voucher_choosePane.hideColumn("djlsh");
                ERP_voucher_choosePane.hideColumn("zl");

                lastERPVoucherID = id;
            }
            return ERP_voucher_choosePane;
        }
        public QueryPane createQueryPane() {
            QueryPane qp = new QueryPane();
            // The date range starts from yesterday, is selected by default and maps to dDate; ddbh
            // maps to cBusCode.
            QueryItem qi = new QueryItem( getString("kprq") , ObjectFactory.createDateRange(ObjectFactory.TYPE_BEGIN_DATE.YEASTERDAY) , "dDate" , (byte) 0);
            qi.setSelected(true);
            qp.addQueryItem(qi );
            qi = new QueryItem(getString("ddbh"), new JTextField(20), "cBusCode",  (byte) 2);
            qp.addQueryItem(qi , true);
            return qp;
        }

        /* 选中ERP单据后，将其表头与明细填入当前编辑面板 */
        public void notifyRecordHasChoosed(Map recordData) {
            // ERP header fields are copied under this pane's keys: kprq becomes ysrq, and ysdh
            // fills both djbh and ysdh.
            Map copied = new HashMap();
            String ERP_djbh = (String) recordData.get( "djlsh" ); //记录下要接收的ERP入库单据
            copied.put("ghs" ,    recordData.get("ghs") );
            copied.put("ysrq" ,    recordData.get("kprq"));
            copied.put("bz" ,    recordData.get("bz"));
            copied.put("sflz" ,    recordData.get("sflz"));
            // When more than one zl option remains, the selection is cleared so the user has to
            // pick one.
            if(cbZl.getItemCount()>1) {
                cbZl.setSelectedItem(null);
            }
            copied.put("djbh" , recordData.get("ysdh"));
            copied.put("ysdh",    recordData.get("ysdh"));
            copied.put("ddbh" ,    recordData.get("ddbh"));
            copied.put("zlx" ,    recordData.get("zlx"));
            copied.put("djlsh" ,    ERP_djbh);
            eph.showFieldsValue(copied);//必须在下面语句前执行。

            //按照ERP单据号(对方的入库单ID)去ERP里查询所有的商品
            if(lastERPVoucherDetailFetchSql == null)
                lastERPVoucherDetailFetchSql = ClientUtil.getErpDataFetchSql("fetchDetailSql" ,lastERPVoucherID );
            List<Map> detailRecord = ClientUtil.getMappedResultSetFromERP(lastERPVoucherDetailFetchSql, ERP_djbh);
            //赋值到明细里面去。
            loadErpDetailRecords(detailRecord);

            //来自ERP的表头字段不可修改
            cbSflz.setEnabled( false );
            cbGhs .setEnabled( false );
            if(cbZlx !=null)
                cbZlx .setEnabled( false );
            mx.getMainTable().requestFocus();
            mx.tableDataChangable = false; //数据不可改。
        }

        private void loadErpDetailRecords(List<Map> detailRecord) {
            // The detail pane is cleared first, so a null list leaves it empty.
            mx.clear();
            if (detailRecord == null)
                return;
            Iterator<Map>iterator = detailRecord.iterator();
            Map<String, String> rowData;
            while (iterator.hasNext()) {
                rowData = iterator.next();
                // Each ERP row is changed in place: yapsl becomes "0" and wapsl copies rksl, so
                // rksl "10" gives wapsl "10".
                rowData.put("yapsl", "0");
                rowData.put("wapsl", rowData.get("rksl"));
                mx.addRow(MainPaneHelper.toTableRow(mx, rowData));
            }
        }
    }
}
