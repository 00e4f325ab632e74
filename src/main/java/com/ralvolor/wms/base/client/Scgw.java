/*
 * Lists work stations on top of KhPane, with an add/edit dialog and an optional lower panel of
 * materials each station may receive. The pane listens to its own table selection. Whenever the
 * selection settles, it reloads the Khcpxx panel with the dm values of the selected rows, or
 * clears it when nothing is selected. That panel is built only when the user holds the 107KEHCP
 * permission, and without it valueChanged does nothing. The inner dialog inserts a station only
 * after checking that its dm is unused; edits send only the changed fields, optionally to every
 * selected row.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Container;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Scgw extends KhPane implements ListSelectionListener
{
    /**
     * Stays null unless getCenterContainer built it, and valueChanged checks for that before use.
     */
    private Khcpxx 选定工位的供货物料;

    public Scgw()
    {
        // 限定出库口 is listed as a column, and the dialog offers an input for it only while that
        // column exists and is visible.
        super(new Object[]{"dm", "mc", "jianc", "zjm", "khlx", "ssbsc", "限定出库口", "bz", "sfyx"} );
        //添加表体选择的监听事件
        mainTable.getSelectionModel().addListSelectionListener( this );
        //初始设置筛选条件
        defaultFilter = ClientUtil.getViewableCustomerTypeFilter();
    }

    @Override
    protected void doAdd()
    {
	IUPane pane = new IUPane( true );
        pane.setMainPane(this);
	// With a row selected, its values prefill the new record; save still rejects a dm that already
	// exists.
	if ( getSelectedRow() != -1 )
        {
	    pane.init( MainPaneHelper.constructSelectedRow( this ) );
	}
	pane.showDialog( getInsertTitle(), false );
    }

    @Override
    protected void doModify()
    {
	Map<String,String> rowData = MainPaneHelper.constructSelectedRow( this );
	IUPane pane = new IUPane( false );
        pane.setMainPane(this);
	pane.init( rowData );
	pane.showDialog( getUpdateTitle(), true );
    }

    
    //不提供额外的操作命令
    @Override
    protected Action[] getOtherCommands() {
        return null;
    }
    @Override
    protected QueryPane getQueryPane()
    {
	QueryPane qp = new QueryPane();
        QueryItem qi;
        
        qi = createQueryItem("sfyx", ObjectFactory.createSfkyComBox(), (byte) 0);
        qi.setDefaultSelected(true);
        qp.addQueryItem(qi, true, 0);
        
        // The station code can be matched exactly or by a left or right LIKE pattern.
        qi = createQueryItem("dm", new FilterComp(new ComboItem[]
                {FilterComp.EQUAL, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE}), (byte) 0, 3);
	qp.addQueryItem(qi);
	qi = createQueryItem("mc", new FilterComp(new ComboItem[]
                {FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE, FilterComp.RIGHT_LIKE}, new JTextField(30)), (byte) 0, 3);
	qp.addQueryItem(qi);
	qi = createQueryItem("bz", null, (byte) 3, 3);
	qp.addQueryItem(qi);
	return qp;
    }

    //工位信息的录入对话框
    class IUPane extends EditPaneRoot
    {

	private final JTextField txtDm = new ZCIntTextField( 1L, 999L, 4 );
	private final EditPaneHelper eph;

	public IUPane( boolean toAdd )
        {
	    super( toAdd );
	    eph = new EditPaneHelper( Scgw.this );
	    if ( !toAdd )
		txtDm.setEnabled( false );
	}

	@Override
	protected void init( Object newData )
        {
	    super.init( newData );
	    Map old = (Map) newData;
	    eph.showFieldsValue( old );
	}

	@Override
	protected Object getNewData()
        {
	    Map nw = new HashMap();
	    eph.fetchFieldsValue( nw );
            if (toAdd)
            {
                // New records get creation_date set to the current time in the long date format,
                // and sfyx set to 1. In add mode neither field has an input.
                String now = new SimpleDateFormat( ZCDateTextField.DEFAULT_LONG_DATE_FORMAT ).format( new Date() );
                nw.put( "creation_date", now );
                //新建记录默认为有效
                nw.put("sfyx", 1);
            }
            else
            {
                //对于非创建模式，我们要预先拿掉那些没有更改过的字段作对照
                ClientUtil.removeEqualItems(nw, (Map) param, "dm");
            }

	    return nw;
	}

	@Override
	protected JPanel jbInit( AbstractButton cmdSave )
        {

	    ZCFixPanel fp = new ZCFixPanel();
	    ZCFixPanel bp = fp;
            TextFieldGroup txtFdGrp;

	    eph.addFieldInput( bp, "dm", txtDm, 1, false );
	    bp.newLine();
	    JTextField txtMc = new JTextField( 30 );
	    eph.addFieldInput( bp, "mc", txtMc, 3, true );
	    bp.newLine();

	    JTextField txtJianc = new JTextField( 10 );
	    eph.addFieldInput( bp, "jianc", txtJianc, 3, false );
	    bp.newLine();

            JTextField txtZjm = new LimitedField( 10, 10 );
            eph.addFieldInput(bp, "zjm", txtZjm);
            //辅助录入功能
            ClientUtil.autoSetZjmAfterFocusLost(txtJianc, txtZjm);
 	    bp.newLine();
	    
            // Type fields khlx and ssbsc can be chosen only when adding; in edit mode the form has
            // no inputs for them.
            if ( toAdd )
            {
                eph.addFieldInput( bp, "khlx", ObjectFactory.createDmMcComboBox("khxx.khlx"), 1, false);
                eph.addFieldInput( bp, "ssbsc", ObjectFactory.createDmMcComboBox("khxx.ssbsc"), 1, false);
                bp.newLine();
            }
            
	    //限定出库口
	    String field;
	    field = "限定出库口";
	    // Choices come from the comma-separated config srkz.kxckk: "A,B" gives "", "A" and "B",
	    // and the blank first entry lets the field stay empty.
	    if ( Scgw.this.findColumn( field ) >= 0 && !Scgw.this.isHideColumn( field ) )
            {
                    fp.newLine();
                    String kxckk = ClientUtil.getConfig("srkz.kxckk");
                    JComponent txtInput = new JComboBox(kxckk.split(","));
                    ((JComboBox) txtInput).insertItemAt("", 0);
                    eph.addFieldInput( fp, field, txtInput, 3, false);

            }
            bp.newLine();
            
	    //备注
            eph.addFieldInput( bp, "bz", ObjectFactory.createBzField(), 3, true );
            bp.newLine();
            //增加是否有效
            if ( !toAdd )
            {
                JComboBox comSfyx = ObjectFactory.createSfkyComBox();
                eph.addFieldInput( bp, "sfyx", comSfyx, 1, false );
                comSfyx.setSelectedItem("1");
                bp.newLine();
            }

	    txtFdGrp = new TextFieldGroup( new JComponent[]{txtDm, txtMc}, cmdSave );
	
	    return fp.getSubPane();
	}

	/**
	 * After a successful insert, the code field is selected and focused so the next dm can be
	 * typed over it.
	 */
	protected void clear()
        {
	    txtDm.selectAll();
	    txtDm.requestFocus();
	}

	@Override
	public boolean save( AbstractButton cmdSave )
        {
	    Map<String,String> d = (Map) getNewData();
	    ObjectFromServlet ofs = null;
	    // Edit mode updates the selected rows; add mode checks for a duplicate and then inserts.
	    if ( !toAdd )
            {
		if ( d.isEmpty() )
                {
		    return true;
		}
		int[] updatedRows = Scgw.this.getSelectedRows();
		if ( updatedRows.length > 1 )
                {
		    //选择了多行时，询问是否批量修改
		    if ( !ZCFixPanel.isSure( this, "你选中了多行记录，是否批量修改这些记录？\n"
			    + "修改的内容仅为您变更过的部分，修改的字段个数为 " + d.size() + "\n" + "如果选择 否 ，则只修改首个选中的记录" ) )
                    {
			updatedRows = new int[]
                        {
                            Scgw.this.getSelectedRow()
                        };
		    }
		}

		// Each pass writes the row's own dm into the shared map d, so every selected row receives
		// the same changed fields under its own key. The request also carries the key column dm
		// and the pane's table list.
		for ( int i = updatedRows.length - 1; i >= 0; i-- )
                {
		    int row = updatedRows[i];
		    d.put( "dm", (String) Scgw.this.getValueAt( row, "dm" ) );
		    ofs = Scgw.this.commitRequest( 2, new Object[]
                    {
                        d, "dm", Scgw.this.getTableList()
                    } );
		    if ( !SecureAccesser.isSuccess( ofs, this ) )
                    {
			break;
		    }
		    MainPaneHelper.updateRow( Scgw.this, d, row );
		}
	    }
            else
            {
		//不能存在相同的编号
		//1. 建立检查语句，按主键来
		String chkSql = "SELECT 2 FROM " + Scgw.this.tableList + " WHERE " + "dm" + "=?";
		//2. 使用服务器方法去执行检查
		boolean exists = ClientUtil.checkHasAnyRecord( chkSql, new Object[]
                {
                    d.get("dm")
                } );
		if ( exists )
                {
		    ZCFixPanel.showMessageDialog( this, "表中已存在相同 " + Scgw.this.getString( "dm" ) + " 的记录" );
		    txtDm.requestFocusInWindow();
		    return false;
		}
                ofs = Scgw.this.commitRequest( 1, new Object[]
                    {
                        d, "dm", Scgw.this.getTableList()
                    } );
                
		if ( SecureAccesser.isSuccess( ofs, this ) )
                {
		    // The dm returned by the server replaces the typed one before the row is added
		    // locally.
		    d.put( "dm", (String) ofs.getReturnedValue() );
		    Scgw.this.addRow( MainPaneHelper.toTableRow( Scgw.this, d ) );
		    clear();
		}
	    }

	    // Add mode always returns false, even after a successful insert; edit mode returns true
	    // only when its last request succeeded.
	    if ( !toAdd && ofs.isSuccess() )
            {
		return true;
	    }
	    return false;
	}
    }

    @Override
    protected Container getCenterContainer( JScrollPane tableScrollPane )
    {

	// Without this permission the pane keeps the plain layout from super, and the material panel
	// stays null.
	if ( PurviewManager.single.existsPurview( "107KEHCP", 1 ) )
        {
	    mainTable.setVisibleRowCount( 20 );
	    // The station table sits above the material list in a vertical split; one-touch expansion
	    // lets either side be collapsed.
	    JSplitPane ret = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
	    ret.setTopComponent( tableScrollPane );

	    //选定工位的供货物料
	    选定工位的供货物料 = new Khcpxx( this );
	    选定工位的供货物料.setMultiSelectionEnabled( true );
	    选定工位的供货物料.setBorder( BorderFactory.createTitledBorder( "选定工位的可送物料清单" ) );
	    mainTable.getSelectionModel().addListSelectionListener( this );
	    ret.setBottomComponent( 选定工位的供货物料 );

	    ret.setOneTouchExpandable( true );
	    return ret;
	}
	return super.getCenterContainer( tableScrollPane );
    }

    @Override
    public void valueChanged( ListSelectionEvent e )
    {
	//无权限时没有物料清单面板
	if ( !e.getValueIsAdjusting() && 选定工位的供货物料 != null )
        {
	    int[] selectedRows = Scgw.this.getSelectedRows();
	    if ( selectedRows.length > 0 )
            {
		if ( selectedRows.length != 1 )
                {
		    // For several rows, the dm values are joined with ',' between them, so 12 and 15
		    // become 12','15 in a single loadData argument.
		    StringBuffer ids = new StringBuffer();
		    for ( int row : selectedRows )
                    {
			String gwdm = (String) getValueAt( row, "dm" );
			if ( ids.length() > 0 )
                        {
			    ids.append( "','" );
			}
			ids.append( gwdm );
		    }
		    选定工位的供货物料.loadData( ids.toString() );
		    return;
		}
		String gwdm = (String) getValueAtSelected( "dm" );
		选定工位的供货物料.loadData( gwdm );
	    }
            else
            {
		// With no selection the material list is emptied.
		选定工位的供货物料.clearTable();
	    }
	}
    }
}
