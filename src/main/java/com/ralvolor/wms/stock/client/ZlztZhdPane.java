/*
 * Lists the forms stored under "zlztzhd" in a table and lets the user add, modify, delete and
 * approve them, moving each from shzt "0" to "1". Modify, delete and approve first read the
 * selected row's shzt and refuse when it is "1". The inner IUPane dialog builds the record. In add
 * mode, leaving the lpxx, orderno, buildno or packetindex field runs a grouped query on cpkcxx
 * that fills yzlzt, gydw and the quantity. Saving rejects a record whose xzlzt equals its yzlzt,
 * sends request 1 (add) or 2 (modify), then adds the row to the table or updates it in place.
 */
package com.ralvolor.wms.stock.client;

import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.SearchableTextField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.axis.utils.StringUtils;

/**
 * 质量状态转换单
 */
public class ZlztZhdPane extends TablePane {
    /**
     * Name of the key column: the first table column, the single identifying value sent with
     * delete and approve requests, and the map key that receives the server's return value after a
     * save.
     */
    static private final String KEY = "zhdh";
    
    public ZlztZhdPane() {
        // Column order for the table; ComboItem entries pair a column name with a display label,
        // and plain strings give only the name.
        super(new Object[] {
            new ComboItem(KEY, "转换单号"),
            "rq",
            "cpbh",
            "cpmc",
            "cpgg1",
            "cpgg2",
            "cpgg3",
            "jldw",
            "lpxx",
            "gydw",
            "orderno",
            new ComboItem("yzlzt", "原质量状态"),
            new ComboItem("xzlzt", "新质量状态"),
            new ComboItem("zhsl", "转换数量"),
            new ComboItem("shzt", "审核状态"),
            "bz",
            "yhm",
            "shr",
            "shsj",
        }, "zlztzhd", createZs(), "10510004");
        // The initial filter shows only rows whose shzt is 0, the same value every save sends.
        initFilter = "shzt=0";
        // Adds a condition on the yhm column to the inherited default filter through ClientUtil.
        defaultFilter = ClientUtil.appendYhmFilter(defaultFilter, "yhm");
        setCatalog(Catalog.YEWU_CKCZ);
        setOpr(305);
    }

    /**
     * Builds the seven flags handed to the TablePane constructor; index 0 keeps Java's default
     * false and indexes 1 through 6 are set true.
     */
    static private boolean[] createZs() {
        boolean[] zs = new boolean[7];
        zs[1] = true;
        zs[2] = true;
        zs[3] = true;
        zs[4] = true;
        zs[5] = true;
        zs[6] = true;
        return zs;
    }

    @Override
    protected void initColumnRender() {
        // Both status columns use the same renderer factory; each call creates its own renderer
        // instance.
        setColumnRenderer("yzlzt", ObjectFactory.createZlztRenderer());
        setColumnRenderer("xzlzt", ObjectFactory.createZlztRenderer());
        // shzt codes are shown through the "ZLZTZHD.SHZT" code list, the same list the query
        // pane's shzt combo uses, so table cells and the filter show the same text.
        setColumnRenderer("shzt", ObjectFactory.createDmMcRenderer("ZLZTZHD.SHZT"));
    }
    
    @Override
    protected void doAdd() {
        // true puts IUPane in add mode, so its fields start cleared and its lookup listeners are
        // attached.
        IUPane pane = new IUPane(true);
        pane.setMainPane(this);
        pane.showDialog(getInsertTitle(), true);
    }

    @Override
    protected void doModify() {
        // shzt is read from the selected row as a String; "1" marks an approved form, which can no
        // longer be edited.
        String zt = (String)getValueAtSelected("shzt");
        if(zt.equals("1")){
            ZCFixPanel.showMessageDialog(this, "一旦审核就不允许修改",JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        IUPane pane = new IUPane(false);
        pane.setMainPane(this);
        // The selected row is turned into a map and loaded into the dialog before it is shown, so
        // the dialog opens with the row's current values.
        pane.init(MainPaneHelper.constructSelectedRow(this));
        pane.showDialog(getUpdateTitle(), true);
    }

    @Override
    protected void doDelete() {
        String zt = (String)getValueAtSelected("shzt");
        if(zt.equals("1")){
            ZCFixPanel.showMessageDialog(this, "一旦审核就不允许删除",JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // The delete request carries only the key and the row's current shzt; request code 3 is
        // sent only after the user confirms.
        Map d = new HashMap();
        d.put(KEY, getValueAtSelected(KEY));
        d.put("shzt",zt);
        if (ZCFixPanel.isSure(this, getDeleteTitle())) {
            ObjectFromServlet ofs = commitRequest(3, new Object[] {d});
            if (SecureAccesser.isSuccess(ofs, this)) {
                // The table row is removed only when the server reports success, so a failed
                // delete leaves the view unchanged.
                deleteSelectedRow();
            }
        }
    }

    @Override
    protected void doFinish() {
        String zt = (String)getValueAtSelected("shzt");
        if(zt.equals("1")){
            ZCFixPanel.showMessageDialog(this, "已经审核",JOptionPane.ERROR_MESSAGE);
            return ;
        }
        // Approval sends request code 5 with shzt set to "1" and the current user under yhm.
        Map d = new HashMap();
        d.put(KEY,getValueAtSelected(KEY));
        d.put("shzt","1");
        d.put("yhm",SecureAccesser.getUser());
        if(ZCFixPanel.isSure(this, "是否审核选中的质量状态单?")){
            ObjectFromServlet ofs = commitRequest(5, new Object[] {d});
            if (SecureAccesser.isSuccess(ofs, this)) {
                // On success the row is removed from the table rather than updated, so an approved
                // form drops out of the list that the shzt=0 filter shows.
                deleteSelectedRow();
            }
        }
    }

    @Override
    protected QueryPane getQueryPane() {
        // Builds the search form. Text columns get a FilterComp that offers exact, prefix and
        // suffix matching; cpmc lists contains-matching first.
        final QueryPane qp = new QueryPane();
        QueryItem qi = createQueryItem("cpbh", 
            new FilterComp(new ComboItem[] {
                FilterComp.EQUAL,
                FilterComp.RIGHT_LIKE,
                FilterComp.LEFT_LIKE
            }),
            (byte) 0);
        qp.addQueryItem(qi);
        qi = createQueryItem("lpxx", 
            new FilterComp(new ComboItem[] {
                FilterComp.EQUAL,
                FilterComp.RIGHT_LIKE,
                FilterComp.LEFT_LIKE
            }),
            (byte) 0);
        qp.addQueryItem(qi);
        qi = createQueryItem("gydw", ObjectFactory.createGhsComp("gys"), (byte) 0,3);
        qp.addQueryItem(qi);
        JComboBox cbYzlzt = ObjectFactory.createZlztComboBox();
        // The yzlzt search combo starts with "1" selected; the xzlzt combo starts with no preset
        // selection.
        cbYzlzt.setSelectedItem("1");
        qp.addQueryItem(createQueryItem("yzlzt", cbYzlzt,(byte) 0));
        qp.addQueryItem(createQueryItem("xzlzt", ObjectFactory.createZlztComboBox(),(byte) 0));
        qi = createQueryItem("cpmc", new FilterComp(new ComboItem[] {
                FilterComp.BOTH_LIKE,    
                FilterComp.EQUAL,
                FilterComp.LEFT_LIKE,
                FilterComp.RIGHT_LIKE,
            }),
            (byte) 0);
        qp.addQueryItem(qi);
        qi = createQueryItem("cpgg1", new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),(byte) 0);
        qp.addQueryItem(qi);
        qi = createQueryItem("cpgg2", new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),(byte) 0);
        qp.addQueryItem(qi);
        qi = createQueryItem("cpgg3", new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),(byte) 0);
        qp.addQueryItem(qi);
        // zhdh is added with no input component of its own.
        qp.addQueryItem(createQueryItem("zhdh", null,(byte) 2));
        qi = createQueryItem("rq",
            ObjectFactory.createDateRange(),
            (byte) 1);
            // The date-range input takes three grid cells.
            qi.setGridWidth(3);
        qp.addQueryItem(qi);
        qi = createQueryItem("shzt", new ZCComboBox(ObjectFactory.createDmMcRenderer("ZLZTZHD.SHZT")),(byte) 0);
        // shzt is the search item selected by default.
        qi.setDefaultSelected(true);
        qp.addQueryItem(qi);
        qp.addQueryItem(createQueryItem("shr", new JTextField(),(byte) 0));
        qi =  createQueryItem("shsj", 
                ObjectFactory.getDefaultRangeTime(), 
                (byte) 0);
                qp.addQueryItem(qi);

        return qp;
    }
    
    /**
     * Add/modify dialog. It also supplies the drop-down list for the lpxx field through the
     * ListItemSelector interface.
     */
    class IUPane extends EditPaneRoot
        implements SearchableTextField.ListItemSelector {
        final private MaterialComp cbCpbh;
        final private SearchableTextField txtLpxx;
        final private JComboBox cbGhs;
        final private SearchableTextField txtOrderno;
        final private SearchableTextField txtFloorno;
        final private SearchableTextField txtBuildno;
        final private SearchableTextField txtPacketindex;
        final private JComboBox cbYzlzt;
        final private JTextField txtSl;
        final private JComboBox cbXzlzt;
        final private JTextField txtZhdh;
        final private JTextField txtRq;
        final private JTextField txtBz;
        
        /**
         * In add mode clear() runs before the listeners are attached, and each listener ignores
         * temporary focus loss, such as a window losing focus, so a lookup runs only when focus
         * really moves elsewhere.
         */
        public IUPane(boolean toAdd) {
            super(toAdd);
            cbCpbh = ObjectFactory.createPmhComp(ZlztZhdPane.this);
            txtLpxx = new SearchableTextField(20);
            cbGhs = ObjectFactory.createGhsComp("ghs");
            txtOrderno = new SearchableTextField(20);
            txtFloorno = new SearchableTextField(20);
            txtBuildno = new SearchableTextField(20);
            txtPacketindex = new SearchableTextField(20);
            cbYzlzt = ObjectFactory.createZlztComboBox();
            txtSl = ObjectFactory.createSlTextField();
            cbXzlzt = ObjectFactory.createZlztComboBox();
            txtZhdh = new LimitedField(15);
            txtRq = ObjectFactory.createDateField();
            txtBz = new JTextField();
            if (toAdd) {
                clear();
                txtLpxx.setListItemsSelector(this);
                txtLpxx.addFocusListener(new FocusAdapter(){
                    @Override
                    public void focusLost(FocusEvent e) {
                        if(e.isTemporary()){
                            return;
                        }
                        fetchInfoForCurrentBatchNo();
                    }
                });
                txtOrderno.addFocusListener(new FocusAdapter(){
                    @Override
                    public void focusLost(FocusEvent e) {
                        if(e.isTemporary()){
                            return;
                        }
                        fetchInfoForCurrentOrderNo();
                    }
                });
                txtBuildno.addFocusListener(new FocusAdapter(){
                    @Override
                    public void focusLost(FocusEvent e) {
                        if(e.isTemporary()){
                            return;
                        }
                        fetchInfoForCurrentBuildNo();
                    }
                });
                txtPacketindex.addFocusListener(new FocusAdapter(){
                    @Override
                    public void focusLost(FocusEvent e) {
                        if(e.isTemporary()){
                            return;
                        }
                        fetchInfoForCurrentPacketIndex();
                    }
                });
            } else {
                // In modify mode zhdh and lpxx are locked and no lookup listeners exist, so
                // editing never reloads stock figures from cpkcxx.
                txtZhdh.setEnabled(false);
                txtLpxx.setEnabled(false);
            }
        }
        
        /**
         * Returns the lpxx values offered for the chosen cpbh, or null when no cpbh is chosen or
         * the request fails.
         */
        @Override
        public Vector getListItems(String intialText) {
            String cpbh = cbCpbh.getSelectedItem();
            String lpxx = txtLpxx.getText().trim();
            if (cpbh.length() == 0) {
                return null;
            }
            String select = "";
            Object[] args=new Object[] {};
            // An empty field lists every non-null lpxx recorded for the product; otherwise the
            // text is a prefix, so typing "B12" sends "B12%" and matches B120 or B12A.
            if (StringUtils.isEmpty(lpxx)) {
                select = "SELECT DISTINCT lpxx FROM cpkcxx WHERE cpbh=? AND lpxx IS NOT NULL";
                args=new Object[]{cpbh};
            } else {
                select = "SELECT DISTINCT lpxx FROM cpkcxx WHERE cpbh=? AND lpxx LIKE ?";
                args=new Object[]{cpbh, lpxx + "%"};
            }
            ObjectFromServlet ofs = SecureAccesser.commitRequest(SQL_SERVICE, 1,new Object[]{select,args});
            if (SecureAccesser.isSuccess(ofs, this)) {
                Vector allRows = (Vector)ofs.getReturnedValue();
                // Each result row is a one-column List; the loop replaces each row in place with
                // its single value, turning the Vector into a flat list of lpxx strings.
                for (int i = allRows.size() - 1; i >= 0 ; i--) {
                    allRows.set(i, ((List)allRows.get(i)).get(0));
                }
                return allRows;
            } else {
                return null;
            }
        }
        
        /**
         * Runs when the lpxx field loses focus. Without both a cpbh and an lpxx the lookup fields
         * are reset.
         */
        private void fetchInfoForCurrentBatchNo() {
            String cpbh = cbCpbh.getSelectedItem();
            String lpxx = txtLpxx.getText().trim();
            if (cpbh.length() == 0 
                    || lpxx.length() == 0) {
                clear();
                return;
            }
            // Quantities are summed per zlzt, so stock of one batch spread over several statuses
            // returns one row per status.
            String select = "SELECT zlzt,SUM(sl) FROM cpkcxx WHERE cpbh=? AND lpxx=? GROUP BY zlzt";
            Object[] args=new Object[] {cpbh,lpxx};
            ObjectFromServlet ofs = SecureAccesser.commitRequest(SQL_SERVICE, 1,new Object[]{select,args});
            if (SecureAccesser.isSuccess(ofs, this)) {
                Vector allRows = (Vector)ofs.getReturnedValue();
                // Only the first group fills yzlzt and the quantity; the cast to String relies on
                // the request returning column values as strings.
                if (allRows.size() > 0) {
                    List rowData = (List)allRows.get(0);
                    cbYzlzt.setSelectedItem(rowData.get(0));
                    txtSl.setText((String)rowData.get(1));
                    return;
                } else {
                    // With no stock for the batch the user is told so and clear() runs, which also
                    // empties the lpxx field just typed.
                    ZCFixPanel.showMessageDialog(this, "当前库存中没有批次" + lpxx + "的库存，请检查");
                }
            } 
            clear();
        }
        /**
         * Narrows the batch lookup by order number and also fills gydw via MAX(gydw), read from
         * column 1; an empty orderno leaves the fields as the batch lookup set them.
         */
        private void fetchInfoForCurrentOrderNo() {
            String cpbh = cbCpbh.getSelectedItem();
            String lpxx = txtLpxx.getText().trim();
            String orderno = txtOrderno.getText().trim();
            if (cpbh.length() == 0 
                    || lpxx.length() == 0) {
                clear();
                return;
            }
            if(orderno.length() > 0){
                String select = "SELECT zlzt,MAX(gydw),SUM(sl) FROM cpkcxx WHERE cpbh=? AND lpxx=? and orderno=? GROUP BY zlzt";
                Object[] args=new Object[] {cpbh,lpxx,orderno};
                ObjectFromServlet ofs = SecureAccesser.commitRequest(SQL_SERVICE, 1,new Object[]{select,args});
                if (SecureAccesser.isSuccess(ofs, this)) {
                    Vector allRows = (Vector)ofs.getReturnedValue();
                    if (allRows.size() > 0) {
                        List rowData = (List)allRows.get(0);
                        cbYzlzt.setSelectedItem(rowData.get(0));
                        cbGhs.setSelectedItem(rowData.get(1));
                        txtSl.setText((String)rowData.get(2));
                        return;
                    } else {
                        ZCFixPanel.showMessageDialog(this, "当前库存中没有批次" + lpxx + ",订单号" + orderno + "的库存，请检查");
                    }
                } 
                clear();
            }
            
        }
        
        /**
         * Same lookup narrowed further by buildno; it runs only when orderno and buildno are both
         * filled.
         */
        private void fetchInfoForCurrentBuildNo() {
            String cpbh = cbCpbh.getSelectedItem();
            String lpxx = txtLpxx.getText().trim();
            String orderno = txtOrderno.getText().trim();
            String buildno = txtBuildno.getText().trim();
            if (cpbh.length() == 0 
                    || lpxx.length() == 0) {
                clear();
                return;
            }
            if(orderno.length() > 0 && buildno.length() > 0){
                String select = "SELECT zlzt,MAX(gydw),SUM(sl) FROM cpkcxx WHERE cpbh=? AND lpxx=? and orderno=? and buildno=? GROUP BY zlzt";
                Object[] args=new Object[] {cpbh,lpxx,orderno,buildno};
                ObjectFromServlet ofs = SecureAccesser.commitRequest(SQL_SERVICE, 1,new Object[]{select,args});
                if (SecureAccesser.isSuccess(ofs, this)) {
                    Vector allRows = (Vector)ofs.getReturnedValue();
                    if (allRows.size() > 0) {
                        List rowData = (List)allRows.get(0);
                        cbYzlzt.setSelectedItem(rowData.get(0));
                        cbGhs.setSelectedItem(rowData.get(1));
                        txtSl.setText((String)rowData.get(2));
                        return;
                    } else {
                        ZCFixPanel.showMessageDialog(this, "当前库存中没有批次" + lpxx + ",订单号" + orderno + ",楼栋号" + buildno + "的库存，请检查");
                    }
                } 
                clear();
            }
            
        }
        
        /**
         * Narrowest lookup: it runs only when orderno, buildno and packetindex are all filled, and
         * reads the same three columns as the order and build lookups.
         */
        private void fetchInfoForCurrentPacketIndex() {
            String cpbh = cbCpbh.getSelectedItem();
            String lpxx = txtLpxx.getText().trim();
            String orderno = txtOrderno.getText().trim();
            String buildno = txtBuildno.getText().trim();
            String packetindex = txtPacketindex.getText().trim();
            if (cpbh.length() == 0 
                    || lpxx.length() == 0) {
                clear();
                return;
            }
            if(orderno.length() > 0 && buildno.length() > 0 && packetindex.length() > 0){
                String select = "SELECT zlzt,MAX(gydw),SUM(sl) FROM cpkcxx WHERE cpbh=? AND lpxx=? and orderno=? and buildno=? and packetindex=? GROUP BY zlzt";
                Object[] args=new Object[] {cpbh,lpxx,orderno,buildno,packetindex};
                ObjectFromServlet ofs = SecureAccesser.commitRequest(SQL_SERVICE, 1,new Object[]{select,args});
                if (SecureAccesser.isSuccess(ofs, this)) {
                    Vector allRows = (Vector)ofs.getReturnedValue();
                    if (allRows.size() > 0) {
                        List rowData = (List)allRows.get(0);
                        cbYzlzt.setSelectedItem(rowData.get(0));
                        cbGhs.setSelectedItem(rowData.get(1));
                        txtSl.setText((String)rowData.get(2));
                        return;
                    } else {
                        ZCFixPanel.showMessageDialog(this, "当前库存中没有批次" + lpxx + ",订单号" + orderno + ",楼栋号" + buildno + ",包号" + packetindex + "的库存，请检查");
                    }
                } 
                clear();
            }
            
        }
        
        @Override
        protected void init(Object newData) {
            // The base class is initialised before the fields are filled. Map keys follow the
            // table columns, so zhsl fills the quantity field and gydw the supplier combo.
            super.init(newData);
            Map data = (Map)newData;
            Map old = data;
            cbCpbh.setSelectedItem((String)old.get("cpbh"));
            txtBz.setText((String)old.get("bz"));
            txtRq.setText((String)old.get("rq"));
            txtZhdh.setText((String)old.get("zhdh"));
            cbYzlzt.setSelectedItem(old.get("yzlzt"));
            cbGhs.setSelectedItem(old.get("gydw"));
            txtSl.setText((String)old.get("zhsl"));
            cbXzlzt.setSelectedItem(old.get("xzlzt"));
            txtLpxx.setText((String)old.get("lpxx"));
            txtOrderno.setText((String)old.get("orderno"));
            txtFloorno.setText((String)old.get("floorno"));
            txtBuildno.setText((String)old.get("buildno"));
            txtPacketindex.setText((String)old.get("packetindex"));
            
        }
    
        /**
         * The two branches differ only in that gydw is sent in add mode. Both always send shzt "0"
         * and the current user as yhm, so a modified form returns to shzt 0.
         */
        @Override
        protected Object getNewData() {
            Map nw = new HashMap();
            // In add mode this field is empty, since it is never filled or editable; save() puts
            // the server's return value under the key after a successful request.
            nw.put("zhdh", txtZhdh.getText().trim());
            nw.put("bz", txtBz.getText().trim());
            nw.put("xzlzt", cbXzlzt.getSelectedItem());
            // rq is sent untrimmed, while the other text fields are trimmed.
            nw.put("rq", txtRq.getText());
            nw.put("zhsl", txtSl.getText());
            if (toAdd) {
                nw.put("gydw", cbGhs.getSelectedItem());
                nw.put("cpbh", cbCpbh.getSelectedItem());
                nw.put("cpmc", cbCpbh.getPm());
                nw.put("cpgg1", cbCpbh.getCpgg1());
                nw.put("cpgg2", cbCpbh.getCpgg2());
                nw.put("cpgg3", cbCpbh.getCpgg3());
                nw.put("jldw", cbCpbh.getJldw());
                nw.put("orderno", txtOrderno.getText().trim());
                nw.put("buildno", txtBuildno.getText().trim());
                nw.put("packetindex", txtPacketindex.getText().trim());
                nw.put("yzlzt", cbYzlzt.getSelectedItem());
                nw.put("lpxx", txtLpxx.getText().trim());
                nw.put("yhm", SecureAccesser.getUser());
                nw.put("shzt","0");
            } else {
                nw.put("cpbh", cbCpbh.getSelectedItem());
                nw.put("cpmc", cbCpbh.getPm());
                nw.put("cpgg1", cbCpbh.getCpgg1());
                nw.put("cpgg2", cbCpbh.getCpgg2());
                nw.put("cpgg3", cbCpbh.getCpgg3());
                nw.put("jldw", cbCpbh.getJldw());
                nw.put("orderno", txtOrderno.getText().trim());
                nw.put("buildno", txtBuildno.getText().trim());
                nw.put("packetindex", txtPacketindex.getText().trim());
                nw.put("yzlzt", cbYzlzt.getSelectedItem());
                nw.put("lpxx", txtLpxx.getText().trim());
                nw.put("yhm", SecureAccesser.getUser());
                nw.put("shzt","0");
            }
            return nw;
        }

        @Override
        protected JPanel jbInit(AbstractButton cmdSave) {
            // The cbCpbh component is also the ZCFixPanel that holds the layout, so every input
            // below is appended after its own product inputs.
            ZCFixPanel detailPane = cbCpbh;
            detailPane.addComToModel(new JLabel(ZlztZhdPane.this.getString("lpxx")));
            detailPane.addComToModel(txtLpxx, 3, true);
            detailPane.newLine();
            detailPane.addComToModel(new JLabel(ZlztZhdPane.this.getString("orderno")));
            detailPane.addComToModel(txtOrderno, 3, true);
            cbGhs.setEnabled(false);
            detailPane.newLine();
            detailPane.addComToModel(new JLabel(ZlztZhdPane.this.getString("buildno")));
            detailPane.addComToModel(txtBuildno, 3, true);
            cbGhs.setEnabled(false);
            detailPane.newLine();
            // The packet field's label text comes from the key "packindex", not "packetindex".
            detailPane.addComToModel(new JLabel(ZlztZhdPane.this.getString("packindex")));
            detailPane.addComToModel(txtPacketindex, 3, true);
            cbGhs.setEnabled(false);
            detailPane.newLine();
            detailPane.addComToModel(new JLabel(ZlztZhdPane.this.getString("yzlzt")));
            detailPane.addComToModel(cbYzlzt, true);
            // yzlzt and the quantity are filled only by the cpkcxx lookups, so they are disabled
            // for typing.
            cbYzlzt.setEnabled(false);
            detailPane.addComToModel(new JLabel(ZlztZhdPane.this.getString("zhsl")));
            detailPane.addComToModel(txtSl, true);
            txtSl.setEnabled(false);
            detailPane.newLine();
            detailPane.addComToModel(new JLabel(ZlztZhdPane.this.getString("xzlzt")));
            detailPane.addComToModel(cbXzlzt, true);
            detailPane.newLine();
            detailPane.addComToModel(new JLabel(ZlztZhdPane.this.getString(KEY)));
            detailPane.addComToModel(txtZhdh, true);
            txtZhdh.setEditable(false);
            detailPane.addComToModel(new JLabel(ZlztZhdPane.this.getString("rq")));
            detailPane.addComToModel(txtRq, true);
            detailPane.newLine();
            addInputOn(detailPane, "bz", txtBz, 3, true);
            detailPane.newLine();
            // Links the product code box, lpxx, both status combos and the date field with the
            // save button through TextFieldGroup.
            new TextFieldGroup(new JComponent[]{cbCpbh.getCodeBox(), txtLpxx, cbYzlzt,cbXzlzt, txtRq, }, cmdSave);
            return detailPane.getSubPane();
        }

        /**
         * Resets the lookup-driven inputs: lpxx text, no selection in the yzlzt and gydw combos,
         * and an empty quantity. cpbh, xzlzt, rq and bz are left as they are.
         */
        protected void clear() {
            txtLpxx.setText(null);
            cbYzlzt.setSelectedIndex(-1);
            cbGhs.setSelectedIndex(-1);
            txtSl.setText(null);
        }
        @Override
        public boolean save(AbstractButton cmdSave) {
            final Map d = (Map)getNewData();
            // Rejects a form whose xzlzt equals its yzlzt, for example both "1", and moves focus
            // to xzlzt; a null yzlzt skips this check.
            if(d.get("yzlzt") != null && d.get("yzlzt").equals(d.get("xzlzt"))){
                ZCFixPanel.showMessageDialog(this, "新质量状态不能等同于原质量状态", JOptionPane.ERROR_MESSAGE);
                cbXzlzt.requestFocus();
                return false;
            }
            // Request code 1 inserts and 2 updates, matching the dialog's mode.
            ObjectFromServlet ofs = ZlztZhdPane.this.commitRequest(toAdd ? 1 : 2,
                new Object[] {d});
            if (SecureAccesser.isSuccess(ofs, this)) {
                // The server's return value is stored under the key before the row is built, so
                // the new row shows the zhdh the server returned.
                d.put(KEY, ofs.getReturnedValue());
                if (toAdd) {
                    // After an add, clear() runs before the row is appended, so the next entry
                    // starts without the previous batch's lookup values.
                    clear();
                    ZlztZhdPane.this.addRow(MainPaneHelper.toTableRow(ZlztZhdPane.this, d));
                } else {
                    MainPaneHelper.updateRow(ZlztZhdPane.this, d, ZlztZhdPane.this.getSelectedRow());
                }
            }
            // The result reports whether the request succeeded, including after a failed request.
            return ofs.isSuccess();
        }
    }

}
