/*
 * Builds a form with URL, method-name, parameter and return-value fields, with the URL pre-filled
 * from configuration. save sends the URL and parameter text to request 18 of YEWU_JKGL, then shows
 * the returned value in the form. A dialog reports success.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
*@description:自定义的TestService
 */
final class TestService extends EditPaneRoot {
	JTextField txtUrl=new JTextField();
	JTextField txtArgs=new JTextField();
	JTextField txtParmetersCnt=new JTextField();
	JTextField txtBack=new JTextField();
	/**
	 * Holds String.valueOf of the last returned value, so a null result becomes the text "null".
	 */
	String back=null;
	protected Object getNewData() {
		return null;
	}
	public void actionPerformed(java.awt.event.ActionEvent e){
		super.actionPerformed(e);

 	}
	protected JPanel jbInit(AbstractButton cmdSave) {
		ZCFixPanel fp = new ZCFixPanel();
		String url=null;
		fp.addComToModel(new JLabel("URL"));
		// Read once while the panel is built, from column dqz of the sys_config row whose ID_pzx
		// is 'MesUrl'.
		url=ClientUtil.getFieldValue(null,"dqz","sys_config","ID_pzx='MesUrl' ");
		fp.addComToModel(txtUrl, 50, true);
		txtUrl.setText(url);
		
		fp.newLine();
		fp.addComToModel(new JLabel("方法名"));
		fp.addComToModel(txtArgs, 50, true);
		System.out.println(txtArgs.getText());
	
		fp.newLine();
		fp.addComToModel(new JLabel("参数"));
		fp.addComToModel(txtParmetersCnt, 50, true);
		
		fp.newLine();
		fp.addComToModel(new JLabel("返回值"));
		fp.addComToModel(txtBack, 50, true);

		
		// Pressing Enter in the parameter field fires actionPerformed on this pane, which only
		// delegates to EditPaneRoot.
		txtParmetersCnt.addActionListener(this);	
		fp.newLine();
		
		TextFieldGroup group = new TextFieldGroup(new JComponent[]{txtUrl, txtParmetersCnt, txtArgs},cmdSave);
		return fp.getSubPane();
	}
	 public boolean save(javax.swing.AbstractButton cmdSave){
		String url= txtUrl.getText();
		
		String params=txtParmetersCnt.getText();
		 ObjectFromServlet ofs = SecureAccesser.commitRequest(
				 Catalog.YEWU_JKGL, 18, new Object[]{url, params});
		
		 // The returned value is shown whether or not the request succeeded.
		 back = String.valueOf(ofs.getReturnedValue());
		 txtBack.setText(back);
		if (ofs.isSuccess())
		//校验成功
			ZCFixPanel.showMessageDialog(this,
		"接口请求成功");
		// Returns false on every path, whatever the request result.
		return false;
	 }
}
