/*
 * Shows a stock-ledger report from rpt_ckbgz, joined to cpxx for product name and unit and to
 * gysxx for the vendor short name. The product chosen in the query pane decides which columns
 * appear. When no product is chosen, query adds cpbh, cpmc and jldw to the front of the table,
 * widens fieldList and sorts by product. When one is chosen, query removes those columns again
 * before the inherited query runs. Double-clicking a row opens the linked source document or
 * drills down to a product, and doPrint copies the visible table into a print template.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.gui.MaterialCodeChooseComponent;
import com.ralvolor.wms.gui.VendorChooseComponent;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.tools.tm.data.TicketModel;
import com.solrinix.tools.tm.print.PrintPreview;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CpCkBgzPane extends ReportPane {
	private MaterialCodeChooseComponent cbCpbh;
	/**
	 * Field initializers run after the superclass constructor returns, so this keeps the column
	 * list built there. query always rebuilds fieldList from this baseline, so repeated queries
	 * never pile up duplicate product columns.
	 */
	private final String defaultFieldList = fieldList;
	private static final String appendedOutputFields="cpmc,jldw";
	private JCheckBox cbExcludeCanceled;

	public CpCkBgzPane() {
		// The record-number column is offered only when the signed-in user is admin_user.
		super(new Object[]{"rq",new ComboItem("zy","摘要"),"qcsl",new ComboItem("rksl","入库数量"),"cksl",new ComboItem("jcsl","总库存结存数")
				,"lpxx","gysjc",new ComboItem("pjcsl","供应商库存结存数"),new ComboItem("yy","出入类型")
				,new ComboItem("appendix1","对应单据号")
				,SecureAccesser.getUser().equals("admin_user")?new ComboItem("AutoID","记录号"):null
		},"rpt_ckbgz\n"
				+"LEFT JOIN (SELECT cpbh cpid,cpmc,jldw FROM cpxx)c ON cpbh=cpid\n"
				+"LEFT JOIN (SELECT dm,jianc gysjc FROM gysxx)g ON lpxx=dm",false);
		// Keeps JTable from rebuilding its view columns when query adds model columns, so the view
		// columns added by hand there stay in the order set.
		mainTable.setAutoCreateColumnsFromModel(false);
		TableSumSupport.enableAutoSum(mainTableModel, new int[]{findColumn("rksl"),findColumn("cksl")});
	}

	@Override
	public void loadData(Object params) {
	}

	@Override
	public void query(QueryEvent qe) {
		clearTable();
		// An empty product name means no single product is chosen, so the report must carry
		// product columns to tell rows apart.
		if(cbCpbh.getCpmc().length()==0){
			// Absent cpmc means the product columns are not shown yet, which makes the addition
			// happen only once.
			if(findColumn("cpmc")==-1) {
				TableColumnModel tcm=mainTable.getColumnModel();
				int columnIndex=tcm.getColumnCount();
				String[] fields=("cpbh,"+appendedOutputFields).split(",");
				for(String field:fields) {
					// Model columns are added only when missing, so a later re-add after removal
					// reuses the model columns that removeColumn left behind.
					if(mainTableModel.findColumn(getString(field))<0)
						mainTableModel.addColumn(getString(field));
				}
				int index=0;
				for(String field:fields) {
					// Each new view column is moved to the front in turn. With 10 columns, cpbh is
					// added at 10 and moved to 0, cpmc at 11 to 1, and jldw at 12 to 2.
					TableColumn tc = new TableColumn(columnIndex);
					tc.setHeaderValue(getString(field));
			        tcm.addColumn(tc);
					// The identifier is the raw field name, which removal via getColumn(field) and
					// doPrint's value lookup rely on.
					tc.setIdentifier(field);
					tcm.moveColumn(columnIndex, index++);
					columnIndex++;
				}
				fieldList=defaultFieldList + "," +"cpbh,"+appendedOutputFields;
				orderFilter="ORDER BY cpbh,AutoID";
			}
		}else {
			if(findColumn("cpmc")>=0) {//如果输入了产品编号查询，且报表中当前含有产品信息，则清除产品信息。
				TableColumnModel tcm=mainTable.getColumnModel();
				// Only view columns are removed; the model columns stay for reuse.
				tcm.removeColumn(mainTable.getColumn("cpbh"));
				String[] fields=CpCkBgzPane.appendedOutputFields.split(",");
				for(String field:fields) {
					tcm.removeColumn(mainTable.getColumn(field));
				}
				fieldList=defaultFieldList;
				orderFilter="ORDER BY AutoID";
			}
		}
		if(cbExcludeCanceled.isSelected()) {
			qe.appendFilter("bCanceled=0");
		}
		// Runs last because the inherited query reads the fieldList and orderFilter set above.
		super.query(qe);
	}

	@Override
	protected void doPrint() {
		// A null model means no template exists for this report title, so nothing is printed.
		TicketModel tm = ClientUtil.getTicketModel(getReportTitle());
		if (tm == null)
			return;
		tm.setPrintJobName(getReportTitle());
		tm.setTextData(this.getString("cpmc"), cbCpbh.getCpmc());
		tm.setTextData(this.getString("cpgg1"), cbCpbh.getCpgg1());
		tm.setTextData(this.getString("cpgg2"), cbCpbh.getCpgg2());
		tm.setTextData(this.getString("jldw"), cbCpbh.getJldw());
		tm.setTextData(this.getString("bgy"), UserInfoData.single.getXm());
		// Write main data
		final TableColumnModel model = this.getMainTable().getColumnModel();
		final int rowCount = this.getMainTable().getRowCount();
		// Only columns whose header text is a column in the template are copied. The header
		// matches the template, while the identifier fetches the displayed row values.
		for (int columnIndex = model.getColumnCount() - 1; columnIndex >= 0; columnIndex--) {
			final TableColumn tc = model.getColumn(columnIndex);
			final String columnName = tc.getHeaderValue().toString();
			if (tm.existColumnObject(columnName)) {
				final String fieldName = tc.getIdentifier().toString();
				for (int detailRow = 0; detailRow < rowCount; detailRow++) {
					tm.addColumnValue(columnName, this.getShowValueAt(detailRow, fieldName));
				}
			}
		}
		PrintPreview pp = new PrintPreview(this, tm);
		pp.show();
	}

	@Override
	protected QueryPane getQueryPane() {
		// cbCpbh is created only here, so query, doPrint and query(field, value) depend on this
		// pane having been built first.
		this.cbCpbh = new MaterialCodeChooseComponent();
		QueryItem qi = createQueryItem("cpbh", cbCpbh, (byte) 0);
		qi.setGridWidth(10);
		qi.setHasNullValue(false);
		qi.setSelected(true);
		this.qp.addQueryItem(qi);
		qi = createQueryItem("zlzt", ObjectFactory.createZlztComboBox(), (byte) 0);
		qi.setSelected(true);
		qp.addQueryItem(qi, 0);
		qi = createQueryItem("rq", ObjectFactory.getDefaultRangeDate(), (byte) 0);
		qi.setGridWidth(3);
		qi.setSelected(true);
		qp.addQueryItem(qi, true, 0);
		FilterComp fci = new FilterComp(new ComboItem[]{FilterComp.EQUAL
				,FilterComp.GE
				,FilterComp.BOTH_LIKE}, new JTextField(20));
		qi = createQueryItem("cpbh", fci, (byte) 0, 3);
		qp.addQueryItem(qi, true);
		Object txtLpxx = ObjectFactory.createLpxxInputField();
		if(txtLpxx instanceof VendorChooseComponent) {
			final VendorChooseComponent vcc = (VendorChooseComponent)txtLpxx;

			//输入物料编号时，对编辑式头子组件的供应商进行过滤限制
			ActionListener al=new ActionListener() {
				//过滤条件：供应商ID in(物料ID相符的供应商ID)
				@Override
				public void actionPerformed(ActionEvent e) {
					// When the material code field fires, both vendor fields are cleared. The
					// vendor chooser is then limited to vendors linked to that material, or left
					// unlimited when the code is empty. Quotes are doubled for the SQL literal, so
					// A'1 becomes 'A''1'.
					String cpbh=cbCpbh.getCodeField().getText();
					if(e.getSource()==cbCpbh.getCodeField()) {
						vcc.getCodeField().setText(null);
						vcc.getNameField().setText(null);
						if(ServerUtil.isNull(cpbh)) {
							vcc.setMandatoryFilter(null);
						}else {
							vcc.setMandatoryFilter("dm IN(SELECT 供应商ID FROM 物料供应商关系 WHERE 物料ID='"+cpbh.replace("'", "''")+"')");
						}
					}
				}
			};
			cbCpbh.getCodeField().addActionListener(al);
		}
		if(txtLpxx instanceof Component){
			qi = createQueryItem("lpxx", new JTextField(15), (byte) 0);
		}else if(txtLpxx instanceof VendorChooseComponent){
			VendorChooseComponent vcc = (VendorChooseComponent)txtLpxx;
			qi = createQueryItem("lpxx", vcc.getCodeField(), (byte) 0);
		}
		qp.addQueryItem(qi, false, 0);
		// Starts selected, so records from cancelled approvals are excluded unless the user clears
		// it.
		this.cbExcludeCanceled=new JCheckBox("不显示取消审核操作生成的记录",true);
		qp.addComponent(cbExcludeCanceled, 6,1,true,0);
		return qp;
	}

	@Override
	protected boolean processDoubleClick(MouseEvent e) {
		// Returning true marks the double-click as handled.
		int clickedColumn = mainTable.getSelectedColumn();
		String field="appendix1";
		if (clickedColumn == findColumn(field)) {
			int clickedRow = mainTable.getSelectedRow();
			String fieldValue = (String) mainTable.getValueAt(
					clickedRow, clickedColumn);
			// An empty document number is consumed with no dialog.
			if (ClientUtil.isNull(fieldValue)) {
				return true;
			}
			String title = "单据 " + fieldValue
					+ " 信息";
			String module=null;
			//根据出入类型来选择单据字段
			String yy =(String) mainTable.getValueAt(clickedRow, findColumn("yy"));
			if (yy.equals("接收验证")) {
				field = "djbh";
				module="10020004";
			}else if(yy.equals("车间配送")) {
				field = "djbh";
				module="10030015";
			}else if(yy.equals("销售出库")) {
				field = "ckdh";
				module="10400004";
			} else if (yy.equals("材料出库")) {
				field = "ckdh";
				module="10400002";
			}else if (yy.equals("不合格品出库")) {
				field = "ysdh";
				module="10400008";
			} else if (yy.equals("其他出库")) {
				field = "ckdh";
				module="10400011";
			} else if (yy.equals("产成品入库")) {
				field = "ysdh";
				module="10300004";
			} else if (yy.equals("不合格品入库")) {
				field = "ysdh";
				module="10300009";
			} else if (yy.equals("库存调差")) {
				field = "ckdh";
				module="10300003";
			} else if (yy.indexOf("过账")>=0) {
				field = "djbh";
				module="ZJCRKPZ1";
			} else {
				field = "ysdh";
				module="10300011";
			}
			MainPaneRoot modulePane=(MainPaneRoot) ClientUtil.getModulePane(module);
			// If the module cannot be opened, control falls through to return false.
			if(modulePane!=null) {
				modulePane.getMainTable().setVisibleRowCount(2);
				showLinkDataDialog(field, fieldValue, title, modulePane);
				return true;
			}
		}else{
			// Double-clicking a product code reruns the report for that single product.
			field="cpbh";
			if (clickedColumn == findColumn(field)) {
				int clickedRow = mainTable.getSelectedRow();
				String fieldValue = (String) mainTable.getValueAt(
						clickedRow, clickedColumn);
				query(field,fieldValue);
				return true;
			}
		}
		return false;
	}

	@Override
	public void query(String field, String value) {
		// Only cpbh is acted on; other fields are ignored. The code is placed in the chooser
		// before doQuery, as a user would type it.
		if("cpbh".equals(field)){
			JTextField txtCodeInput=cbCpbh.getCodeField();
			txtCodeInput.setText(value);
			doQuery();
		}
	}
}
