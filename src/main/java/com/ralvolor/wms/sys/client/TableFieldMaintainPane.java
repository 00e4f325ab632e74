/*
 * Builds a form for adding a column to a table or dropping one, by table name and field code, and
 * sends the chosen operation to the server. Both buttons share one listener. It collects the
 * trimmed inputs into a string map, tags the map with an opr value, and commits it through
 * SecureAccesser under the Catalog.YEWU_SYS business code. When the server reports success, the
 * inputs are selected and focus returns to the table name, so the next entry can be typed straight
 * over the last one.
 */
package com.ralvolor.wms.sys.client;

import com.ralvolor.wms.sys.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TableFieldMaintainPane extends ZCFixPanel implements ActionListener{
    private final JTextField txtTableName=new LimitedField(20,30);
    private final JTextField txtFieldCode=new LimitedField(20,30);
    private final JComboBox txtFieldDataType=ObjectFactory.createSelection("数据类型");
    private final JTextField txtFieldCaption=new LimitedField(20,30);
    
    private final JButton cmdAddColumn=new ZCButton("增加字段");
    private final JButton cmdDropColumn=new ZCButton("删除字段");
    public TableFieldMaintainPane(){
        addComToModel(new JLabel("表名代码"));
        addComToModel(txtTableName,true);
        newLine();
        
        addComToModel(new JLabel("字段代码"));
        addComToModel(txtFieldCode,true);
        newLine();
        
        addComToModel(new JLabel("字段显示名"));
        addComToModel(txtFieldCaption,true);
        newLine();
        
        addComToModel(new JLabel("数据类型"));
        addComToModel(txtFieldDataType,true);
        
        newLine(1);
        addComToModel(cmdAddColumn);

        newLine(1);
        addComToModel(cmdDropColumn);
        
        cmdAddColumn.addActionListener(this);
        cmdDropColumn.addActionListener(this);
        
        // The group is built from the two key fields that both operations need and from both
        // buttons; no reference to it is kept here.
        new TextFieldGroup(new JComponent[]{txtTableName,txtFieldCode},
                new Component[]{cmdAddColumn,cmdDropColumn});
    }
    
    public void actionPerformed(ActionEvent e) {
        // Both operations send tableName and fieldCode, trimmed of surrounding spaces; any event
        // source other than cmdAddColumn is treated as a drop.
        Map<String,String> args=new HashMap();
        args.put("tableName", txtTableName.getText().trim());
        args.put("fieldCode", txtFieldCode.getText().trim());
        if(e.getSource()==cmdAddColumn){
            args.put("fieldCaption", txtFieldCaption.getText().trim());
            // The selected item is cast to String, so the combo is expected to hold strings; with
            // no selection the value put is null.
            args.put("dataType", (String)txtFieldDataType.getSelectedItem());
            args.put("opr","add");
        }else{
            // A drop sends only the table name, the field code and opr "del"; the caption and data
            // type are ignored.
            args.put("opr", "del");
        }
        
        ObjectFromServlet ofs=SecureAccesser.commitRequest(Catalog.YEWU_SYS,Constant.SYS_MT_TABLE_FIELDS,args);
        //检查是否成功，成功则选中各输入框的内容，并将焦点置于表名代码
        if(SecureAccesser.isSuccess(ofs, this)){
            txtFieldCaption.selectAll();
            txtFieldCode.selectAll();
            txtTableName.selectAll();
            txtTableName.requestFocus();
        }
    }
    
}
