/*
 * Swing maintenance pane for the usun_dm_mc_dzb table, whose rows are addressed by the pair sbm
 * and dm. doAdd opens an AddPane, doModify opens a UPane that extends it, and doDelete works on
 * the current selection directly. Each path sends a request code through the base class: 1 adds a
 * row, 2 changes one and 3 removes one. The local table model is touched only after that request
 * reports success.
 */
package com.ralvolor.wms.sys.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public final class DM_MC_DZB extends MainPaneRoot{
    /**
     * Both key names go with every request, and update and delete identify a row by its sbm and dm
     * values together.
     */
    private static final String[] KEY={"sbm","dm"};
	
	public DM_MC_DZB(){
		super(new Object[]{KEY[0],KEY[1],
						"mc","sx",
						"blsx1","blsx2",
						"blsx3","blsx4",
						"blsx5","blsx6"},"usun_dm_mc_dzb",
							new boolean[]{false,true,true,true},null);
		
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		orderFilter ="ORDER BY 1,2";
		getMainTable().setVisibleRowCount(30);
		setMultiSelectionEnabled(true);
	}
	class AddPane extends EditPaneRoot{
		final EditPaneHelper eph;

		AddPane(){
			eph=new EditPaneHelper(DM_MC_DZB.this);
		}

		@Override
		protected void init(Object d){
		    super.init(d);
		    final Map<String,String> copy=(Map)d;
		    eph.showFieldsValue(copy);
		}
		protected Object getNewData(){
			Map nw=new HashMap();
			eph.fetchFieldsValue(nw);

			return nw;
		}
		protected JPanel jbInit(AbstractButton cmdSave){
			ZCFixPanel c=new ZCFixPanel();

			JComponent txtSbm=new LimitedField(20);
			JComponent txtDm=new LimitedField(20);
			eph.addFieldInput(c,KEY[0],txtSbm,3,false);
			c.newLine();
			eph.addFieldInput(c,KEY[1],txtDm,1,false);
			JSpinner txtSx=new JSpinner(new SpinnerNumberModel(1,0,32767,1));
			eph.addFieldInput(c,"sx",txtSx,1,false);
			c.newLine();
			JTextField txtMc=new JTextField(40);
			eph.addFieldInput(c,"mc",txtMc,3,true);
			c.newLine();
			// optional columns blsx1..blsx6, only when present in the table
			for(int i=1;i<=6;++i){
				String field="blsx"+i;
				if(DM_MC_DZB.this.findColumn(field)>=0){
					eph.addFieldInput(c,field,new JTextField(30),3,true);
					c.newLine();
				}
			}
			new TextFieldGroup(new JComponent[]{txtSbm,txtDm,txtMc},cmdSave);
			return c.getSubPane();
		}
		private boolean autoSave(){
		    final Map d=(Map)getNewData();
		    // The form map, the key names and the table list go out under code 1. The row is added
		    // to the local table only when the request succeeds.
		    final boolean ok=DM_MC_DZB.this.request(1,new Object[]{d,KEY,DM_MC_DZB.this.getTableList()});
		    if(ok)
		    	DM_MC_DZB.this.addRow(MainPaneHelper.toTableRow(DM_MC_DZB.this,d));
		    return ok;
		}
		public boolean save(AbstractButton button){
		    // After a successful insert, sx steps to the spinner's next value (5 becomes 6) and
		    // focus returns to dm, ready for the next entry. The method returns false whether or
		    // not the insert succeeded.
		    if(autoSave()){
				final JSpinner txtSx=(JSpinner)eph.getFieldInput("sx");
				txtSx.setValue(txtSx.getNextValue());
				eph.getFieldTextInput(KEY[1]).requestFocus();
		    }
	        return false;
	    }

	}
	  class UPane extends AddPane{

	        @Override
	        protected void init(Object d){
	            // super.init has already filled the fields; this override then disables the sbm
	            // input so the first key cannot be edited.
	            super.init(d);

	            Map old=(Map)d;
	            eph.showFieldsValue(old);
                ((JComponent)eph.getFieldInput(KEY[0])).setEnabled(false);

	        }
	        protected Object getNewData(){
	            Map nw=new HashMap();
	            Map old=(Map)param;
	            eph.fetchFieldsValue(nw);

	            // ClientUtil.removeEqualItems compares nw with the original row held in param, and
	            // whatever remains is what gets sent. If the map ends up empty, save returns true
	            // without sending any request.
	            ClientUtil.removeEqualItems(nw,old);
	            return nw;
	        }
	        public boolean save(AbstractButton button){
	            Map d=(Map)getNewData();
	            if(d.size()==0){
	                return true;
	            }
	            ObjectFromServlet ofs=null;
				final int[] updatedRows = DM_MC_DZB.this.getSelectedRows();
				// Every selected row receives the same change map, addressed by that row's own sbm
				// and dm. The loop stops at the first failure, so rows already handled stay
				// updated and the rest are untouched. The method returns the result of the last
				// request sent.
				for(int i = updatedRows.length-1; i >= 0; --i) {
					final int updatedRow = updatedRows[i];
					ofs=DM_MC_DZB.this.commitRequest(2,new Object[]{d,KEY,DM_MC_DZB.this.getTableList(),
						new Object[]{DM_MC_DZB.this.getValueAt(updatedRow, KEY[0]),DM_MC_DZB.this.getValueAt(updatedRow, KEY[1])}});
					if(SecureAccesser.isSuccess(ofs,this))
						MainPaneHelper.updateRow(DM_MC_DZB.this,d,updatedRow);
					else
						break;
				}
	            return ofs.isSuccess();
	        }
	    }

	protected void doAdd(){
	    AddPane p=new AddPane();
	    p.setMainPane(this);
	    int row=getSelectedRow();
	    // With a row selected, the dialog is prefilled from that row without its dm, so a new code
	    // can be added under the same sbm. With nothing selected, the form starts empty.
	    if(row>=0){
	        Map map=MainPaneHelper.constructRow(this,row);
	        map.remove(KEY[1]);

	        p.init(map);
	    }
	    p.showDialog(getInsertTitle(),false);

	}
	protected void doModify(){
	    UPane p=new UPane();
	    p.setMainPane(this);
	    p.init(MainPaneHelper.constructSelectedRow(this));
	    p.showDialog(getUpdateTitle(),false);
	}
	protected void doDelete(){
	    if(ZCFixPanel.isSure(this,getDeleteTitle())){
			final int[] selectRows = getSelectedRows();
			// Removing from the last selected index down keeps the remaining indices valid, as
			// long as they are ascending. A failed request stops the loop, so rows already removed
			// stay removed and the others remain.
			for(int i=selectRows.length-1;i>=0;--i){
				final int selectRow=selectRows[i];
				Map d=new HashMap();
				d.put(KEY[0],getValueAt(selectRow,KEY[0]));
				d.put(KEY[1],getValueAt(selectRow,KEY[1]));
				if(!request(3,new Object[]{d,KEY,getTableList()}))
					break;
				mainTableModel.removeRow(selectRow);
			}
	    }
	}
	protected QueryPane getQueryPane(){
	    QueryPane qp=new QueryPane();
	    QueryItem qi=createQueryItem(getString(KEY[0]),null,(byte)0);
	    qi.setHasNullValue(false);
	    qp.addQueryItem(qi);

	    qi=createQueryItem(getString(KEY[1]),null,(byte)3);
	    qi.setHasNullValue(false);
	    qp.addQueryItem(qi);

	    qi=createQueryItem(getString("mc"),null,(byte)3);
	    qi.setHasNullValue(false);
	    qp.addQueryItem(qi);
	    return qp;
	}

}
