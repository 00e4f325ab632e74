/*
 * Maintains the list of extra property fields defined for one wzlb category, showing them in order
 * of orderIndex. loadData must run first: it records the category that filters the query and that
 * add, delete and save all send with their data. The nested edit pane serves both adding and
 * modifying, sending request 1 or 2. Deletion sends request 3 keyed by category and the hidden
 * field name.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.swing.ValidPrimaryKeyDocument;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryEvent;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class FieldsMaintain extends TablePane {

	/**
	 * Null until loadData is called; doAdd does nothing while it is null.
	 */
	private Object wzlb;
	
	public FieldsMaintain() {
		super(columns(), "specialPropertyFields", flags(),"1070003");
		orderFilter = "ORDER BY orderIndex";
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.OPR_MAINTAIN_CPXX_FIELDS);
		setColumnRenderer("nullable", ObjectFactory.createSfkyRenderer());		
		cmdText[1] = "新增栏目(Z)";
		cmdText[2] = "修改栏目(X)";
		cmdText[3] = "删除栏目(S)";
		// The field name is hidden from view, but doDelete still reads it from the selected row to
		// identify the field.
		hideColumn("fieldName");
	}
	
	private static Object[] columns() {
		return new Object[] { "fieldName", 	//字段名称
				"fieldCaption",//字段标题
				"dataType", //数据类型
				"validValue",//取值范围
				"orderIndex"//排序号
		};
	}
	
	private static boolean[] flags() {
		boolean[] flags = new boolean[4];
		flags[1] = true;
		flags[2] = true;
		flags[3] = true;
		return flags;
	}
	
	@Override
	public void loadData(Object wzlb) {
		this.wzlb = wzlb;
		// The category is placed inside quotes in the filter text, so wzlb is compared as a string
		// value.
		this.query(new QueryEvent("wzlb='" + wzlb + "'"));
	}

	@Override
	protected void doAdd() {
		if (wzlb == null) return;
		IUPane iuPane = new IUPane(true);
		ZCFixPanel.showWithDialog(this, "新增栏目", true, iuPane);
	}
	
	@Override
	protected void doModify() {
		IUPane iuPane = new IUPane(false);
		iuPane.init(MainPaneHelper.constructSelectedRow(this));
		ZCFixPanel.showWithDialog(this, "修改栏目", true, iuPane);
	}
	
	@Override
	protected void doDelete() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("wzlb", wzlb);
		// Only after the user confirms and request 3 succeeds is the row removed from the table.
		data.put("fieldName", getValueAtSelected("fieldName"));
		if (ZCFixPanel.isSure(this, "确定要删除选中栏目吗？") && 
				request(3, new Object[] {data})) {
			this.deleteSelectedRow();
		}
	}
	
	private class IUPane extends EditPaneRoot {
		private final JTextField txtFieldCaption = new JTextField(
				new ValidPrimaryKeyDocument(), "", 12);
		private final JComboBox cbDataType;
		private final JTextField txtValidValue;
		private final JTextField txtOrderIndex;
		private final EditPaneHelper eph;
		
		@Override
		protected void init(Object d) {
			super.init(d);
			eph.showFieldsValue((Map)d);
		}
		
		@Override
		protected Object getNewData() {
			Map newData = new HashMap();
			eph.fetchFieldsValue(newData);
			// The category comes from the enclosing pane rather than from an input, so every add
			// or modify is scoped to the category last loaded.
			newData.put("wzlb", FieldsMaintain.this.wzlb);
			if (!toAdd) {
				Map old = (Map) param;
				// 数据类型与可空属性未变时不提交
				if (ClientUtil.isObjectEqual(old.get("dataType"), newData.get("dataType"))
						&& ClientUtil.isObjectEqual(old.get("nullable"), newData.get("nullable"))) {
					newData.remove("dataType");
					newData.remove("nullable");
				}
			}
			return newData;
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			Map data = (Map) getNewData();
			// The map returned by the server is merged over the submitted data, so values the
			// server sets or changes reach the table row.
			ObjectFromServlet ofs = FieldsMaintain.this.commitRequest(toAdd ? 1 : 2, new Object[] {data});
			if (SecureAccesser.isSuccess(ofs, this)) {
				data.putAll((Map)ofs.getReturnedValue());
				// A modify updates the selected row in place and returns true so the dialog
				// closes.
				if (!toAdd) {
					MainPaneHelper.updateRow(FieldsMaintain.this, data, FieldsMaintain.this.getSelectedRow());
					return true;
				}
				// An add appends the row and then readies the form for the next entry: the caption
				// is selected, the value range is cleared and focus returns to the caption.
				// Returning false keeps the dialog open for the next entry; a failed request also
				// returns false.
				FieldsMaintain.this.addRow(MainPaneHelper.toTableRow(FieldsMaintain.this, data));
				this.txtFieldCaption.selectAll();
				this.txtValidValue.setText(null);
				this.txtFieldCaption.requestFocus();
			}
			return false;
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = new ZCFixPanel();
			eph.addFieldInput(fp, "fieldCaption", txtFieldCaption);
			eph.addFieldInput(fp, "dataType", cbDataType);
			fp.newLine();
			// The input hint, which explains tilde ranges such as 10~99 and comma-separated lists
			// of allowed values, is added only when addFieldInput returns a non-null result for
			// the value-range field.
			if (eph.addFieldInput(fp, "validValue", txtValidValue, 3, true) != null) {
				fp.newLine();
				String tip = "<html><ul>取值范围输入提示";
				tip += "<li>限定数字取值区间时，用波浪符连接最小和最大值，如：10~99";
				tip += "<li>限定为某些个具体值时，用半角逗号分隔这些值，如：本科,大专,中专";
				JLabel lblTip = new JLabel(tip);
				lblTip.setForeground(Color.red);
				fp.addComToModel(lblTip, 4, true);
			}
			fp.newLine(0);
			eph.addFieldInput(fp, "orderIndex", txtOrderIndex, 1, false);
			new TextFieldGroup(new JComponent[] {txtFieldCaption,	cbDataType	}, cmdSave);	
			return fp.getSubPane();
		}
		
		IUPane(boolean insert) {
			super(insert);
			cbDataType = ObjectFactory.createSelection(FieldsMaintain.this.getString("dataType"));
			txtValidValue = new JTextField(50);
			txtOrderIndex = new ZCIntTextField(1L, 1000L, 5);
			eph = new EditPaneHelper(FieldsMaintain.this);
			if (!insert) {
				txtFieldCaption.setEnabled(false);//修改时栏目标题不可编辑
			}
		}
	}
}
