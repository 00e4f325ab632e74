/*
 * Ties a code text field to display components for other columns of the same table row and keeps
 * them in step. A typed code is checked by a keyed SQL lookup in an InputVerifier, and a
 * double-click opens a ChoosePane to pick a row. Leaving the first display field searches by its
 * text and then fills the record, clears it, or opens the chooser with the matches.
 * lastCodeVerified and lastVerifyPassed are shared by these paths so an unchanged code isn't
 * looked up twice.
 */
package com.ralvolor.wms.gui;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ZCFixPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * 根据编码选名称的辅助类。
 * 双击弹出选择窗口，或者直接输入编码。有名称自动显示名称。
 * 
 */
public class CodeChooseSupport extends FocusAdapter
{
 private final JTextField txtCode = new JTextField(12);
 /**
  * Flat list alternating a field name and its display component, name at even indexes and
  * component at the next odd index; every loop reads it in pairs.
  */
 private final List nonKeyFieldsInputs = new ArrayList();
 private final String tableStoreData;
 private final String tableKey;
 /**
  * Key column first, then the non-key columns: key "k" with fields {"a","b"} gives {"k","a","b"}.
  */
 private final String[] fieldsToFetch;

 /**
  * Last code sent to the lookup and its verdict; the verifier returns the cached verdict while the
  * text is unchanged.
  */
 private transient String lastCodeVerified = "";
 private transient boolean lastVerifyPassed = true;

 private String mandatoryFilter;

 public void setMandatoryFilter(String f)
 {
  mandatoryFilter = f;
 }

 /**
  * The component array needs at least as many entries as the field-name array; mandatoryFilter is
  * inserted as a raw SQL condition into the code and text lookups and the chooser's filter.
  */
 public CodeChooseSupport(String tableStoreData, String tableKey, boolean directInputable, String[] nonPrimayKeyFieldsToFetch, JComponent[] nonPrimayKeyFieldsValueShowComponent, String mandatoryFilter)
 {
  this.tableStoreData = tableStoreData;
  this.tableKey = tableKey;
  this.mandatoryFilter = mandatoryFilter;

  int length = nonPrimayKeyFieldsToFetch!=null?nonPrimayKeyFieldsToFetch.length:0;

  fieldsToFetch = new String[length + 1];
  if(length > 0)
  {
   System.arraycopy(nonPrimayKeyFieldsToFetch, 0, fieldsToFetch, 1, length);
  }
  fieldsToFetch[0] = tableKey;

  for (int i = 0; i < length; i++)
  {
   JComponent comp = nonPrimayKeyFieldsValueShowComponent[i];
   nonKeyFieldsInputs.add(nonPrimayKeyFieldsToFetch[i]);
   nonKeyFieldsInputs.add(comp);
  }

  // Without direct input the field is read-only and gets no verifier, double-click or focus
  // handling.
  txtCode.setEditable(directInputable);
  if(directInputable)
  {
   txtCode.setToolTipText("直接输入代码或双击弹出选取界面");

   txtCode.setInputVerifier(new InputVerifier()
   {
    public boolean verify(JComponent input)
    {
     String code = txtCode.getText().trim();
     if(code.length() > 0)
     {
      // The same text as the last check returns the cached verdict without a query.
      if(lastCodeVerified.equals(code))
      {
       return lastVerifyPassed;
      }

      lastCodeVerified = code;

      // The code is bound as the only parameter; the row holds the key and every field in
      // fieldsToFetch.
      String sqlToFetchNameByCode = new StringBuilder("SELECT ").append(MainPaneRoot.createFieldList(fieldsToFetch)).append(" FROM ").append(tableStoreData).append(
      "\nWHERE ").append(tableKey).append("=?").append(" AND ").append(mandatoryFilter).toString();

      Map<String, String> info = ClientUtil.getSingleRow(sqlToFetchNameByCode, code);
      if(info == null)
      {
       // No match: the text is selected in red, displays are cleared, and returning false keeps
       // focus in the field.
       txtCode.selectAll();
       txtCode.setSelectionColor(Color.red);
       showNoneKeyFieldsValue(null, null);
       lastVerifyPassed = false;
       return false;
      }
      else
      {
       showNoneKeyFieldsValue(info, null);
       setCode(code);
       if(txtCode.getDocument().getLength() == 0)
       {
        showNoneKeyFieldsValue(null, null);
       }//end if code == "";
      }
     }//end if code.length > 0
     else
     {
      // An empty code clears the displays and the cache, and is accepted.
      showNoneKeyFieldsValue(null, null);
      lastCodeVerified = "";
     }
     txtCode.setSelectionColor(UIManager.getColor("TextField.selectionBackground"));
     // Action listeners on the field are notified of every accepted code.
     txtCode.postActionEvent();
     lastVerifyPassed = true;
     return true;
    }//end verify
   });//end InputVerifier

   MouseAdapter ma = new MouseAdapter()
   {
    public void mouseClicked(MouseEvent me)
    {
     if(txtCode.isEnabled() && me.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(me))
     {
      showChooseDialog(me.getComponent(), null);
     }
    }
   };
   txtCode.addMouseListener(ma);

   int cnt =0;
   for (Iterator entries = nonKeyFieldsInputs.iterator(); entries.hasNext();)
   {
    String key = (String)entries.next();
    Component input = (Component)entries.next();
    input.setName(key);
    input.addMouseListener(ma);
    // Only the first two pairs get a name and the double-click listener; only the first also gets
    // this object as focus listener, and only when it is an enabled text field.
    if(++cnt == 2)
    {
     break;
    }

    if(input.isEnabled() && input instanceof JTextField)
    {
     JTextField txtInput = (JTextField)input;
     txtInput.addFocusListener(this);
    }
   }//end for fields to show
  }//end directInputable
  // The key column name becomes the component name, which showChooseDialog uses as its search key.
  txtCode.setName(tableKey);
  txtCode.enableInputMethods(false);
 }//end CodeChooseSupport()

 protected void showChooseDialog(Component trigger, List<Map> initialRowsData)
 {
  ChoosePane cp = new ChoosePane(false, fieldsToFetch, tableStoreData);

  String initialText = null;
  if(trigger instanceof JTextComponent)
  {
   initialText = ((JTextComponent)trigger).getText();
  }
  cp.initialTextToSearch = initialText;

  String searchKey = trigger.getName();
  // For a trigger whose name ends in "mc", text with one byte per character in the default charset
  // switches the search to the "zjm" column.
  if(searchKey.endsWith("mc") && (initialText == null || initialText.getBytes().length == initialText.length()))
  {
   searchKey = "zjm";
  }

  cp.setSearchKey(searchKey);

  cp.setDefaultFilter(mandatoryFilter);

  // Rows passed in, as focusLost does on several matches, are loaded into the table before the
  // dialog opens.
  if(initialRowsData != null)
  {
   int n = initialRowsData.size();
   Vector tableRows = new Vector(n);
   for(int i = 0; i < n; i++)
   {
    tableRows.add(MainPaneHelper.toTableRow(cp, initialRowsData.get(i)));
   }
   cp.loadDataToTable(tableRows);
  }

  ZCFixPanel.showWithDialog(txtCode, "双击表格记录行完成输入", true, cp);
  Map<String, String> selected = cp.getSelectedRowData();
  if(selected != null)
  {
   // Caching the chosen key stops the verifier from looking it up again; a failed earlier check is
   // cleared along with its red selection.
   lastCodeVerified = selected.get(tableKey);
   if(! lastVerifyPassed)
   {
    lastVerifyPassed = true;
    txtCode.setSelectionColor(UIManager.getColor("TextField.selectionBackground"));
   }

   FocusListener[] fls = txtCode.getListeners(FocusListener.class);
   // With more than three focus listeners on the field, a synthetic gain and loss is sent around
   // setCode so those listeners see the change; otherwise an action event is posted.
   boolean hasOtherFocusListeners = fls.length > 3;
   if(hasOtherFocusListeners)
   {
    txtCode.dispatchEvent(new FocusEvent(txtCode, FocusEvent.FOCUS_GAINED));
   }

   setCode(lastCodeVerified);

   if(hasOtherFocusListeners)
   {
    txtCode.dispatchEvent(new FocusEvent(txtCode, FocusEvent.FOCUS_LOST));
   }
   else
   {
    txtCode.postActionEvent();
   }

   showNoneKeyFieldsValue(selected, null);
  }//end if selected != null
 }

 public JTextField getCodeField()
 {
  return txtCode;
 }

 /**
  * 根据erp_id显示对应记录的信息
  * @param erp_id String
  */
 public void setERP_id(String erp_id)
 {
  // Looks the row up by erp_id with sfyx=1 instead of by key; no match blanks the code and the
  // displays.
  String sqlToFetchNameByCode = new StringBuilder("SELECT ").append(MainPaneRoot.createFieldList(fieldsToFetch)).append(" FROM ").append(tableStoreData).append(
     "\nWHERE ").append("erp_id").append("=? AND sfyx=1").toString();

  Map<String, String> info = ClientUtil.getSingleRow(sqlToFetchNameByCode, erp_id);

  if(info == null)
  {
   txtCode.setText("");
  }
  else
  {
   setCode(info.get(tableKey));
  }
  showNoneKeyFieldsValue(info, null);
 }

 private void showNoneKeyFieldsValue(Map fieldsValueStore, String except)
 {
  for (Iterator entries = nonKeyFieldsInputs.iterator(); entries.hasNext();)
  {
   String key = (String)entries.next();
   Component input = (Component)entries.next();
   // An entry whose key is the same String object as except keeps its content.
   if(key == except)
   {
    continue;
   }
   // A null map shows an empty string in every display.
   Object value = fieldsValueStore!=null?fieldsValueStore.get(key):"";
   EditPaneHelper.showValueOnComponent(value, input);
  }
 }

 public void setCode(String newCode)
 {
  // Text is replaced only when it differs, so an unchanged code fires no document events.
  if(! txtCode.getText().equals(newCode))
  {
   txtCode.setText(newCode);
  } 
 }

 public void clear()
 {
  txtCode.setText(null);
  showNoneKeyFieldsValue(null, null);
 }

 public JComponent getFieldValueShowComponent(String fieldName)
 {
  for (Iterator entries = nonKeyFieldsInputs.iterator(); entries.hasNext();)
  {
   String key = (String)entries.next();
   JComponent input = (JComponent)entries.next();
   // Field names match case-insensitively; null is returned when none matches.
   if(key.equalsIgnoreCase(fieldName))
   {
    return input;
   }
  }

  return null;
 }

 public void focusGained(FocusEvent fe)
 {
  JTextField txtInput = (JTextField)fe.getSource();
  String code = txtInput.getText().trim();
  // The field's text is remembered only while a code is set, so focusLost skips the search if that
  // text wasn't changed.
  if(txtCode.getText().trim().length() > 0)
  {
   txtInput.putClientProperty("lastTextVerified", code);
  }
 }

 public void focusLost(FocusEvent fe)
 {
  // Temporary focus loss, such as switching windows, triggers no search.
  if(fe.isTemporary())
  {
   return;
  }
  JTextField txtInput = (JTextField)fe.getSource();
  String txt = txtInput.getText().trim();
  if(txt.length() > 0)
  {
   String lastTextVerified = (String)txtInput.getClientProperty("lastTextVerified");
   if(txt.equals(lastTextVerified))
   {
    return;
   }
   String field = txtInput.getName();
   if(field.equals("mc"))
   {
    // The same single-byte test as in showChooseDialog picks which column is searched.
    field = txt.getBytes().length == txt.length()?"zjm":"mc";
   }
   // The text is bound as the parameter and matched anywhere in the column, limited by
   // mandatoryFilter and sorted by the searched column.
   String sqlToFetchNameByCode = new StringBuilder("SELECT ").append(tableKey).append(",").append(MainPaneRoot.createFieldList(fieldsToFetch)).append(" FROM ").append(
    tableStoreData).append("\nWHERE ").append(field).append(" LIKE '%' + ? + '%'").append(" AND ").append(mandatoryFilter).append("\nORDER BY ").append(field).toString();
   List<Map> info = ClientUtil.getMappedResultSet(sqlToFetchNameByCode, txt);

   int n = info!=null?info.size():0;

   // No match: focus returns to the field and both the code and the displays are cleared.
   if(n == 0)
   {
    txtInput.requestFocus();
    showNoneKeyFieldsValue(null, null);
    txtCode.setText(null);
    lastCodeVerified = "";
   }
   else if(n == 1)
   {
    showNoneKeyFieldsValue(info.get(0), null);
    String oldCode = txtCode.getText();
    String newCode = (String)info.get(0).get(tableKey);
    // A single match fills everything; the action event fires only when the code actually changed.
    if(!oldCode.equals(newCode))
    {
     txtCode.setText(newCode);
     txtCode.postActionEvent();
    }
    lastCodeVerified = newCode;
   }
   else
   {
    txtInput.requestFocus();
    // Several matches: the searched field keeps its text while the other displays and the code are
    // cleared, then the chooser opens preloaded with the matches.
    showNoneKeyFieldsValue(null, field=="zjm"?"mc":field);
    txtCode.setText(null);
    showChooseDialog(txtInput, info);
   }
  }//end if txt.length
 }//end focusLost()

 public void setEnabled(boolean yes)
 {
  getCodeField().setEnabled(yes);
  // Odd indexes hold the components.
  for (int i = 1; i < nonKeyFieldsInputs.size(); i+=2)
  {
   ((Component)nonKeyFieldsInputs.get(i)).setEnabled(yes);
  }
 }
}
