/*
 * Fills the package count (txtJs) and the remainder (txtRemainder) from the quantity (txtSl) and
 * the per-package amount (txtJzl) when an accessible text change is reported. It uses
 * ClientUtil.getPackages and ClientUtil.getRemainder for the two results.
 */
package com.ralvolor.wms.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextField;

class PackagesAutoSetLnr implements PropertyChangeListener {
    JTextField txtJzl;
    JTextField txtJs;
    JTextField txtSl;
    JTextField txtRemainder;
    
    public void propertyChange(PropertyChangeEvent evt) {
        if("AccessibleText"==evt.getPropertyName()){
            calculate();
        }
    }
    
    void calculate(){
        //如果当前文本框不是有焦点的框，则不计算
        if(!txtSl.hasFocus()&&(txtJs.hasFocus()||txtRemainder.hasFocus())){
            return;
        }
        double bzl=0;
        // An empty or zero txtJzl clears txtJs but leaves txtRemainder as it was; non-numeric
        // txtJzl text makes parseDouble throw NumberFormatException.
        if(txtJzl.getDocument().getLength()==0 ||
                (bzl=Double.parseDouble(txtJzl.getText()))==0){
            txtJs.setText(null);
            return;
        }
        
        double sl=ClientUtil.doubleValue(txtSl.getText());
        String result=ClientUtil.getPackages(sl, bzl);
        // Text is written only when it differs, which avoids a needless document change and the
        // text event it would raise.
        if(!(txtJs.getText().equals(result))){
            txtJs.setText(result);
        }
        result=ClientUtil.getRemainder(sl, bzl);
        if(!(txtRemainder.getText().equals(result))){
            txtRemainder.setText(result);
        }
    }

}
