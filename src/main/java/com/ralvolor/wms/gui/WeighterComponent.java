/*
 * A weighing panel with a tare field, a scale chooser, a button that reads the gross weight, and a
 * gross-weight field. A Calculator fills the caller's net-weight field from the gross and tare
 * fields, so that field is made read-only. Pressing the button sends the selected scale item to
 * the server. The reply is read as an array of a Boolean meaning the scale could be read and a
 * Double weight, where Double.MAX_VALUE means no reading.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.swing.Calculator;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.ZCFixPanel;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class WeighterComponent extends JPanel implements ActionListener{
    /**
     * The gross and tare fields are public so that forms can read or set them directly.
     */
    public final ZCDoubleTextField txtGrossWeightInput
    = ObjectFactory.createSlTextField();//毛重输入框
    public final ZCDoubleTextField txtPzInput
    = ObjectFactory.createSlTextField();//皮重输入框

    private final JComboBox cbWeighter = new ZCComboBox(
            new ComboItem[]{new ComboItem("weighter1","无线称重器")});
    private final JButton cmdReadWeight;//读取毛重
    
    public WeighterComponent(JTextField netWeightInputComponent) {  
        super(new FlowLayout(FlowLayout.LEADING,1,0));
        
        cbWeighter.setBorder(null);
        // Tare is capped at 2000 and starts at "10".
        txtPzInput.setMax(2000);
        txtPzInput.setColumns(5);
        txtPzInput.setText("10");//默认
        
        cmdReadWeight = new ZCButton("读取毛重(G)");
        cmdReadWeight.setMargin(new Insets(2,0,2,0));
        cmdReadWeight.addActionListener(this);
        
        JLabel lbl = new JLabel("皮重(P)");
        // The label's mnemonic comes from its text and targets the tare field, so the shortcut
        // focuses tare input.
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
        lbl.setLabelFor(txtPzInput);
        add(lbl );//皮重
        add(txtPzInput);
        add(new JLabel("从"));
        add(cbWeighter);
        add(cmdReadWeight);
        add(txtGrossWeightInput);
        netWeightInputComponent.setEditable(false);//不允许输入
        // Gross weight can be typed in only when the user has the command right "GRSSINPT" at
        // level 1; otherwise it is filled only by reading the scale.
        txtGrossWeightInput.setEditable(ClientUtil.hasCommandRight("GRSSINPT",1));//是否允许输入
        // The formula subtracts the second field from the first in array order, so a gross of 125
        // and a tare of 10 give a net weight of 115.
        new Calculator(new JTextField[]{txtGrossWeightInput,txtPzInput},netWeightInputComponent,"%0-%1");
    }
    @Override
    public void actionPerformed(ActionEvent e){
        if (e.getSource()==cmdReadWeight){
            // The request carries codes 99 and 38 together with the selected ComboItem; a failure
            // is reported by isSuccess against the button.
            ObjectFromServlet ofs = SecureAccesser.commitRequest(99,38,cbWeighter.getSelectedItem());
            if(SecureAccesser.isSuccess(ofs,cmdReadWeight)){
                Object[] data = (Object[])ofs.getReturnedValue();
                boolean canRead = (Boolean)data[0];
                if(canRead){
                    double weight = ((Double)data[1]).doubleValue();
                    // Double.MAX_VALUE marks a reply with no weight data, so the field is left
                    // unchanged and a message is shown.
                    if(weight != Double.MAX_VALUE){
                        txtGrossWeightInput.setText(Double.toString(weight));
                        // After a successful read, focus moves to the tare field so the operator
                        // can adjust tare next.
                        txtPzInput.requestFocus();//毛重读取后聚焦在皮重输入框中
                    }else
                        ZCFixPanel.showMessageDialog(cmdReadWeight,"未读取到称重器的数据");
                }else
                    ZCFixPanel.showMessageDialog(cmdReadWeight,"请在设备待机且外侧停准时读取");
            }
        }
    }
}
