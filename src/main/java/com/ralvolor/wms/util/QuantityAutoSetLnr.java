/*
 * Listens for accessible text changes on txtJs or txtRemainder and rewrites txtSl as txtJs times
 * txtJzl plus txtRemainder, formatted by ClientUtil.stringOfDouble to three decimals.
 */
package com.ralvolor.wms.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextField;

/**
 * 根据件数、零数和包装量自动计算数量。
 */
class QuantityAutoSetLnr implements PropertyChangeListener {
    JTextField txtJzl;
    JTextField txtJs;
    JTextField txtSl;
    JTextField txtRemainder;
    
    public void propertyChange(PropertyChangeEvent evt) {
        if("AccessibleText"==evt.getPropertyName()){
            Object source=evt.getSource();
            // Any source that is not txtJs's accessible context is taken to be txtRemainder, so
            // the listener is expected on those two fields only.
            JTextField txtInput=source==txtJs.getAccessibleContext()?txtJs:txtRemainder;
            calculate(txtInput);
        }
    }
    
    void calculate(JTextField txtInput){
        //如果当前文本框不是有焦点的框，则不计算
        if(!txtInput.hasFocus()){
            return;
        }
        double bzl=0;
        // An empty or zero txtJzl leaves txtSl untouched.
        if(txtJzl.getDocument().getLength()==0 ||
                (bzl=Double.parseDouble(txtJzl.getText()))==0){
            return;
        }
        
        double js=ClientUtil.doubleValue(txtJs.getText());
        double remainder=ClientUtil.doubleValue(txtRemainder.getText());
        // For example, js 3, bzl 10 and remainder 4 give 3*10+4 = 34 before formatting.
        String result=ClientUtil.stringOfDouble(js*bzl+remainder,3);
        if(!(txtSl.getText().equals(result))){
            txtSl.setText(result);
        }
    }

}
