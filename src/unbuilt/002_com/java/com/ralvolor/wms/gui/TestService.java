/*
 * A form for sending one arbitrary server request. The user enters a catalog code, an operation
 * code and a parameter count, which resizes a table of typed parameter rows. On save, the rows
 * become an argument array, the request is sent, and a success's returned value is shown in a
 * dialog.
 */
package com.ralvolor.wms.gui;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.GenericEditor;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

final class TestService extends EditPaneRoot
{
	ZCIntTextField txtCatalog = new ZCIntTextField();
	ZCIntTextField txtOpr = new ZCIntTextField();
	ZCIntTextField txtParmetersCnt = new ZCIntTextField();
	RWTableModel tm = new RWTableModel(new String[]{"参数类型", "参数值"}, 0);
	JTable parametersTable = new JTable(tm);
	
	protected Object getNewData()
	{
		// No parameter rows sends null rather than an empty array.
		Object[] args = null;
		int cnt = tm.getRowCount();
		if (cnt > 0)
		{
			args = new Object[cnt];
			for (int i=0; i<cnt; ++i)
			{
				String type = (String)tm.getValueAt(i, 0);
				Object value = tm.getValueAt(i, 1);
				if (type == "Integer")
				{
					// An empty Integer cell becomes null; any other text goes through
					// Integer.decode, e.g. "0x10" gives 16.
					if ("".equals(value))
						value = null;
					else if (value != null)
						value = Integer.decode((String)value);
				}
				args[i] = value;
			}
		}
		return args;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == txtParmetersCnt)
		{
			Integer cnt = txtParmetersCnt.getValue();
			// A null count empties the table.
			tm.setNumRows(cnt!=null?cnt.intValue():0);
			if(cnt!=null && cnt.intValue() > 0)
	        {
				for(int i=0;i<cnt.intValue(); i++)
		        {
					String type = (String)tm.getValueAt(i, 0);
					// Rows added by growing the table default to type String.
					if (type == null)
						tm.setValueAt("String", i, 0);
		        }
			}
			else
			{
				return;
			}
		}
		else
			super.actionPerformed(e);
	}

	protected JPanel jbInit(AbstractButton cmdSave)
	{
		ZCFixPanel fp = new ZCFixPanel();
        fp.addComToModel(new JLabel("业务代码"));
        fp.addComToModel(txtCatalog);
        fp.addComToModel(new JLabel("操作代码"));
        fp.addComToModel(txtOpr);
        fp.addComToModel(new JLabel("参数个数"));
        fp.addComToModel(txtParmetersCnt);
        txtParmetersCnt.addActionListener(this);
        fp.newLine();
        fp.addComToModel(new TitledSeparator("调用参数"), 6);
        fp.newLine();
        fp.addComToModel(new JScrollPane(parametersTable), 6, 1,1);

		tm.setCellEditable(true);
		JComboBox types = new JComboBox(new String[]{"String", "Integer"});
		// The type column is edited with a combo box offering only String and Integer.
		parametersTable.getColumnModel().getColumn(0).setCellEditor(
				new GenericEditor(types));
        
        new TextFieldGroup(new JComponent[]{txtCatalog, txtOpr, txtParmetersCnt}, cmdSave);
        
        return fp.getSubPane();
	}

	public boolean save(AbstractButton cmdSave)
	{
		ObjectFromServlet ofs = SecureAccesser.commitRequest(txtCatalog.getValue().intValue(),
				txtOpr.getValue().intValue(), getNewData());

		if (SecureAccesser.isSuccess(ofs, this))
		{
			ZCFixPanel.showMessageDialog(this, String.valueOf(ofs.getReturnedValue()));
		}
        // Returns false whether or not the call succeeded.
        return false;
	}

}
