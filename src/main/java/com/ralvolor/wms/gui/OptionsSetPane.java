/*
 * Builds a two-tab options editor and stores its values through LocalSetting. jbInit creates each
 * input and hands it to addComToModel, which lays it out with a label or mnemonic and then calls
 * addOptionSetInput to register it under its option ID and preload any stored value. On save,
 * getNewData reads every registered input back and splits the values by ID prefix. IDs starting
 * with "options." go to one map and all others to the other, and each map is written with the same
 * boolean flag that addOptionSetInput used to read that ID.
 */
package com.ralvolor.wms.gui;

import com.usun.frame.client.LocalSetting;
import com.usun.swing.FileField;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.util.ZCToolKits;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

final class OptionsSetPane extends EditPaneRoot {
    
    /**
     * Maps option ID to its input component, filled during jbInit and read back in getNewData.
     * Being a Hashtable it rejects null keys or values, and registering the same ID twice keeps
     * only the later component.
     */
    private final Map optionSetInputComponents = new Hashtable();
    
    public boolean save(AbstractButton cmdSave) {
        // Index 0 holds IDs without the "options." prefix and index 1 holds the prefixed ones, so
        // the flag true pairs with the unprefixed IDs, as in addOptionSetInput.
        Map[] m = (Map[]) getNewData();
        // An empty map is skipped so putAll is never called with nothing to store.
        if (m[0].size() > 0) {
            LocalSetting.putAll(true, m[0], true);
        }
        if (m[1].size() > 0) {
            LocalSetting.putAll(false, m[1], true);
        }
        return true;
    }
    
    protected Object getNewData() {
        Map userMap = new HashMap();
        Map globalMap = new HashMap();
        Iterator entries = optionSetInputComponents.entrySet().iterator();
        Map.Entry one;
        String optionID;
        JComponent input;
        Object optionValue;
        while (entries.hasNext()) {
            one = (Map.Entry) entries.next();
            optionID = (String) one.getKey();
            input = (JComponent) one.getValue();
            // An input of none of the listed types keeps this null, and the null is still stored
            // under its ID.
            optionValue = null;
            
            if (input instanceof JComboBox) {
                optionValue = ((JComboBox) input).getSelectedItem();
            } else if (input instanceof JCheckBox) {
                optionValue = ((JCheckBox) input).isSelected() ? Boolean.TRUE : Boolean.FALSE;
            } else if (input instanceof FileField) {
                optionValue = ((FileField) input).getText();
            }  else if (input instanceof ZCDoubleTextField) {
                // ZCIntTextField is a JTextField (jbInit assigns one to a JTextField variable), so
                // these specific checks must come before the JTextField branch or the typed value
                // would be read as trimmed text.
                optionValue = ((ZCDoubleTextField) input).getValue();
            }  else if (input instanceof ZCIntTextField) {
                optionValue = ((ZCIntTextField) input).getValue();
            } else if (input instanceof JTextField) { //JFormattedField
                optionValue = ((JTextField) input).getText().trim();
            }
            
            // For example "reportPaperType" has no prefix and lands in the first returned map,
            // while "options.print.flow" lands in the second.
            if (optionID.startsWith("options.")) {
                userMap.put(optionID, optionValue); 
            } else {
                globalMap.put(optionID, optionValue);
            }
        }
        return new Map[] { globalMap, userMap };
    }
    
    private void addOptionSetInput(String optionID, Component input) {
        Object optionValue = null;
        // Reads with true for unprefixed IDs and false for "options." IDs, the same pairing save
        // uses when writing.
        optionValue = LocalSetting.get(!optionID.startsWith("options."), optionID);
        
        // The input is registered before the null check, so an option with no stored value is
        // still saved later, keeping the component's built-in default (such as a checkbox created
        // checked).
        optionSetInputComponents.put(optionID, input);
        if (optionValue == null) {
            return;
        }
        
        // Only Boolean.TRUE checks the box, so any other stored value clears it. The Double and
        // Integer casts below require the stored value to have that exact type, otherwise they
        // throw ClassCastException.
        if (input instanceof JCheckBox) {
            ((JCheckBox) input).setSelected(
                    Boolean.TRUE.equals(optionValue));
        } else if (input instanceof JComboBox) {
            ((JComboBox) input).setSelectedItem(optionValue);
        } else if (input instanceof ZCDoubleTextField) {
            ((ZCDoubleTextField) input).setValue(((Double) optionValue).doubleValue());
        } else if (input instanceof ZCIntTextField) {
            ((ZCIntTextField) input).setValue(((Integer) optionValue).intValue());
        } else if (input instanceof JTextField) { //JFormattedField
            ((JTextField) input).setText(optionValue.toString());
        } else if (input instanceof FileField) {
            ((FileField) input).getFileNameInputField().setText(optionValue.toString());
        } 
    }
    
    protected JPanel jbInit(AbstractButton cmdSave) {
        //最外面的一层：一个TabPanel
        JPanel pane = new JPanel(new BorderLayout());
        // Holds two tabs: operation settings and view settings.
        JTabbedPane tp = new JTabbedPane();
        tp.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        
        /*操作选项*/
        ZCFixPanel oprSet = new ZCFixPanel();
        /*选择select框*/
        ComboItem[] selections = new ComboItem[] {
            new ComboItem(new Integer(3),
                          "弹出预览界面->弹出打印机选择界面->提交打印作业"),
            new ComboItem(new Integer(2),
                          "弹出打印机选择界面->提交打印作业"),
            new ComboItem(new Integer(1),
                          "弹出预览界面->提交打印作业"),
            new ComboItem(new Integer(0),
                          "立即提交打印作业")};
        // Each item pairs an Integer key with its display text, listed from 3 down to 0.
        addComToModel(oprSet, "按下【打印】按钮(D)",
                      new ZCComboBox(selections),
                      "options.print.flow");
        /*选择select框*/
        selections = new ComboItem[] {
            new ComboItem(new Integer(0), "A4"),
            new ComboItem(new Integer(1 << 1), "Letter"),
            new ComboItem(new Integer(5), "A3")
        };
        // This ID and "TableCellSearch.ProccessModeForMatched" lack the "options." prefix, so both
        // are read and written with the flag true.
        addComToModel(oprSet, "报表打印时使用纸张类型(P)",
                      new ZCComboBox(selections),
                      "reportPaperType");

        addComToModel(oprSet, "导出文件所在目录(X)", new FileField('B'),
                      "options.export.dir");
        addComToModel(oprSet, "导入文件所在目录(R)", new FileField('T'),
                      "options.import.dir");

        addComToModel(oprSet, null, 
                new JCheckBox("在按钮上按回车键等同于在其上面单击鼠标左键(H)"),
                "options.enterTypedOnButton");
        addComToModel(oprSet, null, 
                new JCheckBox("显示查询结果时，始终选中带明细表格的模块上主表格的第一行(1)"),
                "options.selectFirstRowAfterLoad");                
        /*选择select框*/  
        selections = new ComboItem[] {
            new ComboItem(new Integer(0), "选中匹配的下一记录行"),
            new ComboItem(new Integer(1), "从头开始搜索后隐藏不匹配的记录行"),
            new ComboItem(new Integer(2), "在当前显示的记录行中搜索后隐藏不匹配的记录行")};
        addComToModel(oprSet, "表格数据查找结果的处理方法(M)",
                      new ZCComboBox(selections),
                      "TableCellSearch.ProccessModeForMatched");
        
        // Vertical glue after the last row takes up the leftover height of the tab.
        oprSet.addComToModel(Box.createVerticalGlue(), 1, 1, 1);
        tp.addTab("操作", oprSet.getSubPane());

        ZCFixPanel viewSet = new ZCFixPanel();
        /*进入系统时*/
        ZCFixPanel startupSet = new ZCFixPanel();
        addComToModel(startupSet, null,
                new JCheckBox("自动展开操作导航树(Z)", true),
                "options.tree.autoExpand");
        addComToModel(startupSet, null, 
                new JCheckBox("将导航树展开到最近正常退出系统时选定的模块节点(S)", false),
                "options.tree.expandLatestPath");                
        startupSet.setBorder(BorderFactory.createTitledBorder("进入系统时"));
        // The startup, result-loading and shared groups are each a nested, titled panel, separated
        // by newLine so each sits on its own row of the view tab.
        viewSet.addComToModel(startupSet, true);
        viewSet.newLine();
                
        /*读取结果时*/
        ZCFixPanel mainPaneSet = new ZCFixPanel();
        addComToModel(mainPaneSet, null,
                new JCheckBox("显示数据读取进度条(D)", true),
                "options.table.showLoadingWindow");          
        addComToModel(mainPaneSet, null,
                new JCheckBox("终止继续读取时，显示警示框(J)", true),
                "options.table.showInterruptedDialog");  
        mainPaneSet.setBorder(BorderFactory.createTitledBorder("读取检索结果时"));
        viewSet.addComToModel(mainPaneSet, true);
        viewSet.newLine();
        
        ZCFixPanel shareSet = new ZCFixPanel();
        JComboBox cbInput = new JComboBox(ZCToolKits.getAllAvaliableFontNames());
        addComToModel(shareSet,
                      "默认界面显示字体名称(F)[需重新启动]", cbInput,
                      "options.defaultFont");

        /*默认界面字体大小*/
        JTextField txtInput = new ZCIntTextField(10L, 20L, 5);
        // "14" remains shown only when no stored value exists, because addOptionSetInput
        // overwrites the text only for a non-null value.
        txtInput.setText(Integer.toString(14));
        addComToModel(shareSet, 
                      "默认界面显示字体大小(E)[需重新启动]", txtInput,
                      "options.defaultFontSize");
                      
        // Filled with the names of the installed look-and-feels, so the stored value must be one
        // of these names to be selected.
        JComboBox cbLookAddFeels = new JComboBox();
        UIManager.LookAndFeelInfo[] lafs = UIManager.getInstalledLookAndFeels();
        for (UIManager.LookAndFeelInfo laf : lafs) {
            cbLookAddFeels.addItem(laf.getName());
        }

        addComToModel(shareSet,
                      "界面视感(L)[需重新启动]", cbLookAddFeels,
                      "options.laf");

        // Runs after addOptionSetInput, so the combo shows the running look-and-feel rather than
        // the stored one, and that name is what gets saved unless the user changes it.
        cbLookAddFeels.setSelectedItem(UIManager.getLookAndFeel().getName());
        
        viewSet.addComToModel(shareSet, true);
        tp.addTab("视图", viewSet.getSubPane());
        
        pane.add(tp);
        return pane;
    }
    /**
     * A checkbox uses its own text for the mnemonic and takes no separate label. Any other input
     * gets a JLabel whose mnemonic comes from the label text and which points at the input. Every
     * option ends its own row via newLine.
     */
    private void addComToModel(ZCFixPanel fp, String label, 
                               JComponent input, String optionID) {
        if (input instanceof JCheckBox) {
            JCheckBox chkInput = (JCheckBox) input;
            chkInput.setMnemonic(ZCAction.getMnemonic(chkInput.getText()));
            fp.addComToModel(input, 5, true);
            addOptionSetInput(optionID, input);
        } else {
            JLabel lbl = new JLabel(label);
            fp.addComToModel(lbl, 2);
            lbl.setDisplayedMnemonic(ZCAction.getMnemonic(label));
            lbl.setLabelFor(input);
            // The last argument is false for combo boxes and true for every other input.
            fp.addComToModel(input, 3,
                             !(input instanceof JComboBox));
            addOptionSetInput(optionID, input);
        }
        fp.newLine();
    }
}
