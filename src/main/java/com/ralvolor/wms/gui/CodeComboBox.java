/*
 * Editable combo box that, on each action, resolves the editor text against its items by prefix.
 * When nothing matches, it asks its CodeFetchInterface for options and puts them in front of the
 * list, then runs the normal JComboBox handling.
 */
package com.ralvolor.wms.gui;

import com.solrinix.swing.ZCComboBoxEditor;
import com.solrinix.swing.ZCComboModel;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * 代码选择组合框。
 * 完全同JComboBox。只是当编辑后，没有匹配的项，会从CodeFetchInterface对象取数据。
 * 
 */
public class CodeComboBox extends JComboBox
{
 private final CodeFetchInterface cfi;

 public CodeComboBox(CodeFetchInterface cfi)
 {
  super(new ZCComboModel());
  this.cfi = cfi;
 }

 /**
  * 以给定文本框作为编辑器；为null时不可编辑。
  * @param editorComponent JTextField
  */
 public void setEditor(JTextField editorComponent)
 {
  // A null editor makes the box non-editable, so actionPerformed falls straight through to
  // JComboBox.
  super.setEditable(editorComponent != null);
  super.setEditor(editorComponent!=null?new ZCComboBoxEditor(editorComponent):null);
  if(editorComponent != null)
  {
   editorComponent.setOpaque(false);
   setBackground(editorComponent.getBackground());
  }
 }

 public void actionPerformed(ActionEvent e)
 {
  //not editable
  if(!isEditable())
  {
   super.actionPerformed(e);
   return;
  }

  ComboBoxEditor editor = this.editor;
  JTextField editorComp = (JTextField)editor.getEditorComponent();
  String textOnEditor = editorComp.getText();

  //not edited
  if(textOnEditor.length() == 0)
  {
   super.actionPerformed(e);
   return;
  }

  Object currItem = getSelectedItem();
  String stringItem = currItem==null?"":currItem.toString();

  //当前选中项与编辑文本一致，无需查找
  if(currItem instanceof CodeWrapper && textOnEditor.equals(stringItem))
  {
   super.actionPerformed(e);
   return;
  }

  ZCComboModel model = (ZCComboModel)getModel();

  int index = findItemInModel(model, textOnEditor);

  if(index < 0)
  {
   // Fetched options go ahead of any existing items and the first becomes the editor value; when
   // none come back the editor is blanked.
   CodeWrapper[] maybeOptions = cfi.fetchOptionsByCode(textOnEditor);
   if(maybeOptions!=null && maybeOptions.length > 0)
   {
    if(model.getSize() > 0)
    {
     model.getItems().addAll(0, Arrays.asList(maybeOptions));
    }
    else
    {
     model.setItems(maybeOptions);
    }
    editor.setItem(maybeOptions[0]);
   }
   else
   {
    editor.setItem("");
   }
  }
  else
  {
   editor.setItem(model.getElementAt(index));
  }

  super.actionPerformed(e);
 }

 /**
  * 在下拉选项中寻找以给定文本开头的项目。
  * 如果有完全匹配的项目，就以完全匹配项为准。否则以列表中第一个匹配项为准。
  */
 private int findItemInModel(ZCComboModel model, String stringItem)
 {
  int index = -1;
  Vector items = model.getItems();
  boolean hasEqualItem = false;
  // Scans from the end so the last index kept is the earliest prefix match, but an exact match
  // stops the scan: for ["A1","A","AB"] and "A" the result is 1, for ["A1","AB"] it is 0.
  for (int i=items.size()-1; i>=0; i--)
  {
   String item = items.get(i).toString();
   if(item.startsWith(stringItem))
   {
    index = i;
    if(hasEqualItem)
    {
     continue;
    }
    hasEqualItem = item.length() == stringItem.length();
    if(hasEqualItem)
    {
     break;
    }
   }
  }
  return index;
 }

 public void setItems(Vector items)
 {
  ((ZCComboModel)getModel()).setItems(items);
 }
}
