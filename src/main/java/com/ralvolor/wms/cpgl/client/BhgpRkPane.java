/*
 * Provides a main pane and its add/edit dialog for documents of kind "06". The pane's table has a
 * fixed column list, and it fills a TicketModel from the detail rows of every selected document.
 * The inner IUPane registers its inputs with an EditPaneHelper and loads detail rows through the
 * outer pane's detail pane. On save it sends the collected map through commitRequest and merges
 * the reply back into the outer table. After an insert it may also trigger instruction generation.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.tools.tm.data.TicketModel;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class BhgpRkPane extends RkdPane {

	public BhgpRkPane(){
		// The sflz column is declared so its value travels with each row, but it is hidden
		// straight after construction.
		super("06",new Object[]{"ysdh","zt","ysrq","scsj",new ComboItem("djlx","类型"),"ckbh rkck","slr","yhm","sflz","zl","bz","shr","shsj"},null);
		hideColumn("sflz");
	}
	protected void initColumnRender(){
		super.initColumnRender();
		setColumnRenderer("djlx",ObjectFactory.createDmMcRenderer("bhgprkd.djlx"));
	}
	/**
	 * When updateSelected is true, the pane opens in edit mode prefilled from the selected row.
	 * When it is false, it opens as an empty add pane.
	 */
	protected EditPaneRoot getIUPane(boolean updateSelected){
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);
		if(updateSelected)
			pane.init(MainPaneHelper.constructSelectedRow(this));
		return pane;
	}

	/**
	 * Opens an add dialog already filled from dhxx, with showDialog's second argument false.
	 */
	public void doAdd(Map dhxx){
		IUPane pane = new IUPane(true);
		pane.setMainPane(this);
		pane.init(dhxx);
		pane.showDialog(getInsertTitle(),false);
	}
	protected boolean fillModelData(TicketModel tm,int row){
		// The row argument is not used; the query covers every selected row's ysdh.
		Object[] ckdhs = ClientUtil.getFieldValueOfRows(this,getSelectedRows(),"ysdh");
		StringBuffer sql = new StringBuffer("SELECT m.cpmc,m.cpgg1,m.cpgg2,m.cpgg3,m.jldw,m.lpxx,");
		sql.append("z.kwbh,z.sl AS yapsl,m.scdw,m.yxqz,m.scrq,d.yhm");
		sql.append("\nFROM cprkdMx m, cprkd d, cprkzl z");
		sql.append("\nWHERE d.ysdh IN(");
		// Writes one placeholder per selected key, so three keys give "IN(?,?,?)" and the keys are
		// bound as parameters.
		for(int i = 0; i < ckdhs.length; i++){
			if(i > 0)
				sql.append(',');
			sql.append('?');
		}
		sql.append(')');
		sql.append("\nAND m.ysdh=d.ysdh AND m.mxbh=z.mxbh");
		sql.append("\nORDER BY m.cpbh,m.lpxx,z.kwbh");
		List<Map> ckmx = ClientUtil.getMappedResultSet(sql.toString(),ckdhs);
		for(int i = 0; i < ckmx.size(); i++){
			Iterator<Map.Entry<String,String>> it = ckmx.get(i).entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String,String> one = it.next();
				String field = one.getKey();
				// kwbh gets a fixed label, while every other result column is labelled through
				// getMx().getString. Values are appended row by row in map iteration order.
				if(field.equals("kwbh"))
					tm.addColumnValue("货位",one.getValue());
				else
					tm.addColumnValue(getMx().getString(field),one.getValue());
			}
		}
		// Returns true even when the query finds no rows.
		return true;
	}
	class IUPane extends EditPaneRoot {
		private final RkdMxPane mx;
		private final JTextField txtYsdh;
		private final JComboBox cbZl,cbRkck,cbSflz,cbDjlx;
		private final EditPaneHelper eph;
		public IUPane(boolean toAdd){
			super(toAdd);
			mx=BhgpRkPane.this.getDetailPane(true);
			txtYsdh = ObjectFactory.createDjbhInputField(BhgpRkPane.this.tableList);
			cbZl=ObjectFactory.createZlztComboBox();
			cbRkck=ObjectFactory.createrkckComBox();
			cbSflz=ObjectFactory.createSflzComBox();
			cbDjlx=ObjectFactory.createDmMcComboBox("bhgprkd.djlx");
			eph=new EditPaneHelper(BhgpRkPane.this);
			mx.setToInsert(toAdd);
			// In edit mode the ysdh key field is locked so the document key cannot change.
			if(!toAdd)
				txtYsdh.setEnabled(false);
		}
		protected void init(Object newData){
			super.init(newData);
			Map old = (Map)newData;
			eph.showFieldsValue(old);
			Object keyValue = old.get("ysdh");
			if(keyValue != null){
				mx.loadData(keyValue);
				// Scans the detail rows from last to first. The first row with a nonzero yapsl
				// locks the zl, rkck and sflz combos and stops the loop. With yapsl values 0,0,5,
				// the third row triggers the lock.
				for(int i = mx.getMainTableModel().getRowCount()-1; i >= 0; i--){
					if(ClientUtil.doubleValue(mx.getValueAt(i,"yapsl")) != 0){
						cbZl.setEnabled(false);
						cbRkck.setEnabled(false);
						cbSflz.setEnabled(false);
						return;
					}
				}
			}
		}
		protected Object getNewData(){
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			// Every save sends zt as "0", whatever the form shows.
			nw.put("zt","0");
			nw.put("lx",BhgpRkPane.this.rklx);

			Vector<Map<String,String>> detailRecord = mx.constructedFromTable();
			// On update, rows that already have an mxbh are dropped, so only new rows are sent.
			// The i-- keeps the loop on the element that shifts into the freed slot.
			if(!toAdd){
				for(int i = 0; i < detailRecord.size(); i++){
					Map<String,String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
					if(!"".equals(mxbh) && mxbh != null)
						detailRecord.remove(i--);
				}
			}
			nw.put("mx",detailRecord);
			return nw;
		}
		protected JPanel jbInit(AbstractButton cmdSave){
			JPanel mainPane = new JPanel();
			ZCFixPanel fp = new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp,BorderLayout.NORTH);
			mainPane.add(mx,BorderLayout.CENTER);
			//--------------顶层单据--------------
			eph.addFieldInput(fp,"djlx",cbDjlx);
			JComboBox cbGhs=ObjectFactory.createSelection(BhgpRkPane.this.getReportTitle()+"来源");
			eph.addFieldInput(fp,"ghs",cbGhs,3,false);
			eph.addFieldInput(fp,"slr",new LimitedField(10,10));
			fp.newLine();
			JTextField txtYsrq = ObjectFactory.createKprqField(BhgpRkPane.this.tableList);
			eph.addFieldInput(fp,"ysrq",txtYsrq);
			eph.addFieldInput(fp,"ysdh",txtYsdh);
			// zl defaults to "0" and is disabled. It is registered with putFieldInput rather than
			// addFieldInput, so it is not placed on the form.
			cbZl.setSelectedItem("0");
			eph.putFieldInput("zl",cbZl);
			cbZl.setEnabled(false);
			mx.cbZlzt=cbZl;
			mx.cbSflz=cbSflz;
			// The explanatory label is added only when addInputOn reports that the sflz input was
			// placed.
			if(addInputOn(fp,"sflz",cbSflz,true))
				fp.addComToModel(new JLabel("<html><font color=blue>红字扣减库存，蓝字递增库存"),4,true);
			cbSflz.setSelectedItem("1");
			eph.putFieldInput("sflz",cbSflz);
			mx.cbSflz=cbSflz;
			fp.newLine();
			// rkck is laid out only when its column is visible, but it is registered either way,
			// so its value is still fetched on save.
			if(!BhgpRkPane.this.isHideColumn("rkck"))
				eph.addFieldInput(fp,"rkck",cbRkck);
			else
				eph.putFieldInput("rkck",cbRkck);
			JTextComponent txtBz = ObjectFactory.createBzField();
			// bz spans 5 when rkck is hidden and 3 otherwise. It is registered only if it was
			// placed.
			if(addInputOn(fp,"bz",txtBz,BhgpRkPane.this.isHideColumn("rkck")?5:3,true))
				eph.putFieldInput("bz",txtBz);
			JTextField txtYhm = ObjectFactory.createYhmField();
			addInputOn(fp,"yhm",txtYhm,true);
			eph.putFieldInput("yhm",txtYhm);
			//--------------设定文本域的自动拟合输入--------------
			new TextFieldGroup(new JComponent[]{txtYsrq,cbRkck},cmdSave);
			return mainPane;
		}
		public boolean save(AbstractButton cmdSave){
			Map d = (Map)getNewData();
			// Command 1 inserts and command 2 updates; both send param together with the collected
			// data.
			ObjectFromServlet ofs = BhgpRkPane.this.commitRequest(toAdd?1:2,new Object[]{param,d});
			if(SecureAccesser.isSuccess(ofs,this)){
				// The server's returned map overrides local values, so the ysdh checked below is
				// the one the server returned.
				d.putAll((Map)ofs.getReturnedValue());
				if(toAdd){
					BhgpRkPane.this.addRow(MainPaneHelper.toTableRow(BhgpRkPane.this,d));
					//若该单仍有待安排货位的明细，则生成上架指令
					String sql = "SELECT 2 FROM cprkdmx_v WHERE ysdh=? AND (wapsl>0 OR (rksl=0 AND yapsl=0))";
					// When any matching detail row exists, the dialog is closed first. Instruction
					// generation then needs command right 128; without it the user gets a message
					// instead.
					if(ClientUtil.checkHasAnyRecord(sql,d.get("ysdh"))){
						SwingUtilities.getWindowAncestor(this).dispose();
						if(ClientUtil.hasCommandRight(BhgpRkPane.this.moduleID,128))
							BhgpRkPane.this.generateIntruction(null);
						else
							ZCFixPanel.showMessageDialog(this,"请在零件档案中设定不良品存放库位");
					}
				}else{
					MainPaneHelper.updateRow(BhgpRkPane.this,d,BhgpRkPane.this.getSelectedRow());
					// After an update, the outer detail pane is reloaded for the still-selected
					// row.
					BhgpRkPane.this.getMx().loadData(BhgpRkPane.this.getDetailArgument(BhgpRkPane.this.getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}
	}
}
