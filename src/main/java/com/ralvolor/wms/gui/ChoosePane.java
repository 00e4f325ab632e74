/*
 * Record picker panel built on MainPaneRoot: it shows a result table and, when a search key is
 * set, either a tree of the key's distinct values on the left or a text search bar on top.
 * Clicking a tree node turns its value into a WHERE filter and reruns the query, and typing then
 * pressing Enter also queries. Enter on a selected row, Alt+Enter, table clicks and doAdd all end
 * in closeOnSelect. That method stores the chosen row as a map, tells chooseListener, and disposes
 * the enclosing window, so callers read getSelectedRowData after the window closes.
 */
package com.ralvolor.wms.gui;

import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.util.ResourceLoader;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * 表格输入窗口。
 * 
 */
public class ChoosePane extends MainPaneRoot implements TreeSelectionListener
{
 /**
  * Column, or comma-separated column list, whose values drive the tree or the search box; when
  * null, neither is built.
  */
 private String searchKey;
 /**
  * Row chosen by closeOnSelect, or null when the table was empty at that moment.
  */
 private transient Map selectedRowData;
 private final boolean searchByTree;

 /**
  * Prefills the search box; it is read only when getCenterContainer builds that box.
  */
 public String initialTextToSearch;
 public TableRecordChooseListener chooseListener;

 /**
  * Always uses the tree layout with single selection.
  */
 public ChoosePane(String searchKey, Object[] fieldsOnTable, String tableStore)
 {
  this(true, fieldsOnTable, tableStore, false);
  this.searchKey = searchKey;
 }
 
 public ChoosePane(boolean searchByTree, Object[] fieldsOnTable, String tableStore)
 {
  this(searchByTree, fieldsOnTable, tableStore, false);
 }
 
 public ChoosePane(boolean searchByTree, Object[] fieldsOnTable, String tableStore, boolean multiSelectable)
 {
  super(fieldsOnTable, tableStore, multiSelectable?new boolean[] {false, true}:null);
  
  this.searchByTree = searchByTree;
  // Results are sorted by the first selected column.
  orderFilter = "ORDER BY 1";
  if(multiSelectable)
  {
   // Multi-selection relabels the second command text so it confirms the selected rows.
   cmdText[1] = "确定选中行(W)";
   setMultiSelectionEnabled(true);
  }
 }

 public void setSearchKey(String keyName)
 {
  searchKey = keyName;
 }

 public void setDefaultFilter(String filter)
 {
  defaultFilter = filter;
 }

 protected Container getCenterContainer(JScrollPane tableScrollPane)
 {
  JPanel p = new JPanel(new BorderLayout());
  if(searchKey != null && searchByTree)
  {
   DefaultMutableTreeNode root = new DefaultMutableTreeNode(new ComboItem("", "<<全部>>"));
   JTree treeShowKeyValue = new JTree(root);
   // Lists each distinct key value once, limited by defaultFilter when one is set; with searchKey
   // "k,n" each row has two columns and becomes a ComboItem node, while a single column puts the
   // raw value in the node.
   String sqlToFetchNodeObject = new StringBuilder("SELECT DISTINCT ").append(searchKey).append(" FROM ").append(tableList).toString();
   if(defaultFilter != null && defaultFilter.length() > 0)
   {
    sqlToFetchNodeObject += "\nWHERE " + defaultFilter;
   }
   Vector<Vector> distinctKeyValues = ClientUtil.getSqlResult(sqlToFetchNodeObject, null);
   int rowSize = -1;
   // rowSize is fixed from the first row; rows of any width other than one or two add no node.
   for (Vector rowData : distinctKeyValues)
   {
    if(rowSize == -1)
    {
     rowSize = rowData.size();
    }
    if(rowSize == 1)
    {
     root.add(new DefaultMutableTreeNode(rowData.get(0)));
    }
    else if(rowSize == 2)
    {
     root.add(new DefaultMutableTreeNode(new ComboItem(rowData)));
    }
   }//end for rows

   // Expands every visible row from the bottom up, so rows revealed by an expansion don't shift
   // the indexes still to visit.
   int row = treeShowKeyValue.getRowCount() - 1;
   while(row >= 0)
   {
    treeShowKeyValue.expandRow(row);
    row --;
   }
   treeShowKeyValue.addTreeSelectionListener(this);
   p.add(new JScrollPane(treeShowKeyValue), BorderLayout.BEFORE_LINE_BEGINS);
  }
  else if(searchKey != null)
  {
   ComboItem[] searchableFields = null;
   searchableFields = new ComboItem[] {new ComboItem(searchKey, getString(searchKey))};
   JTextField txtInput = new  JTextField(initialTextToSearch, 20);
   txtInput.putClientProperty("solrinixEnterDefault", Boolean.FALSE);
   QueryItem qi = new QueryItem(searchableFields, txtInput);
   qi.setMatchPattern((byte) 3);
   qi.setHasNullValue(false);
   qi.setSelected(true);

   final QueryPane qp = new QueryPane();
   qp.addQueryItem(qi);

   JButton cmdSearch = new ZCButton("查找(F)");
   cmdSearch.setIcon(ResourceLoader.createImageIcon("query"));
   cmdSearch.setRequestFocusEnabled(false);
   ActionListener al = new ActionListener()
   {
    public void actionPerformed(ActionEvent e)
    {
     // Enter or the button confirms an already selected row; otherwise it runs the query built
     // from the search box.
     if(getSelectedRow() >= 0)
     {
      closeOnSelect();
     }
     else
     {
      query(new QueryEvent(qp.getFilter()));
     }
    }
   };
   txtInput.addActionListener(al);
   cmdSearch.addActionListener(al);
   txtInput.addKeyListener(new KeyAdapter()
   {
    public void keyPressed(KeyEvent e)
    {
     int code = e.getKeyCode();
     // Navigation keys are forwarded to the table so the user can move the selection without
     // leaving the text box; Alt+Enter picks the row.
     if(code == KeyEvent.VK_DOWN || code == KeyEvent.VK_UP || code == KeyEvent.VK_PAGE_DOWN || code == KeyEvent.VK_PAGE_UP)
     {
      getMainTable().dispatchEvent(e);
     }
     else if(code == KeyEvent.VK_ENTER && e.getModifiers() == InputEvent.ALT_MASK)
     {
      closeOnSelect();
     }
    }
   });

   qp.addComponent(new JLabel("输入后直接回车查找，或者点击按钮"), 1, 1, true, 0);
   qp.addComponent(cmdSearch, 1, 1, true, 0);
   p.add(qp, BorderLayout.BEFORE_FIRST_LINE);
  }//end searchKey != null

  p.add(tableScrollPane);

  // The click listener is given this pane and the method name closeOnSelect.
  mainTable.addMouseListener(new com.solrinix.frame.client.TableClickListener((Object)this, "closeOnSelect"));

  return p;
 }
 
 public void closeOnSelect()
 {
  int selectedRow = getSelectedRow();
  // With no selection the first row is picked and highlighted, so confirming a fresh result list
  // takes row 0; on an empty table nothing is chosen and the window still closes.
  if(selectedRow < 0 && mainTable.getRowCount() > 0)
  {
   selectedRow = 0;
   mainTable.changeSelection(selectedRow, 0, false, false);
  }

  if(selectedRow >= 0)
  {
   selectedRowData = MainPaneHelper.constructRow(this, selectedRow);
   if(chooseListener != null)
   {
    chooseListener.notifyRecordHasChoosed(mainTable, selectedRow, selectedRowData);
   }
  }
  else
  {
   selectedRowData = null;
  }

  SwingUtilities.getWindowAncestor(this).dispose();
 }

 protected void doAdd()
 {
  closeOnSelect();
 }

 public void loadSQLResult(String selectStatement)
 {
  getQueryResult(selectStatement);
 }

 /**
  * 获取当前选中的记录
  */
 public Map getSelectedRowData()
 {
  return selectedRowData;
 }

 /**
  * Only a non-null new lead path triggers a query, so clearing the tree selection leaves the table
  * as it is.
  */
 public void valueChanged(TreeSelectionEvent e)
 {
  TreePath newTP = e.getNewLeadSelectionPath();
  if(newTP != null)
  {
   notifyPathSelected((JTree)e.getSource(), newTP);
  }
 }


 private void notifyPathSelected(JTree tree, TreePath newTP)
 {
  if(!(newTP.getLastPathComponent() instanceof DefaultMutableTreeNode))
  {
   return;
  }
  DefaultMutableTreeNode newNode = (DefaultMutableTreeNode)newTP.getLastPathComponent();
  Object nodeObject = newNode.getUserObject();
  String keyValue;
  if(nodeObject instanceof ComboItem)
  {
   keyValue = ((ComboItem)nodeObject).getId().toString();
  }
  else
  {
   keyValue = nodeObject == null ? null : nodeObject.toString();
  }
  // The root node's id is an empty string, so selecting it queries with an empty filter and shows
  // all rows.
  if(keyValue != null && keyValue.length() == 0)
  {
   query(new QueryEvent(""));
  }
  else
  {
   StringBuffer filter = new StringBuffer();

   // Only the first column of a comma-separated key is filtered: with "k,n" and node id "A1" the
   // filter becomes k='A1'.
   int indexOfFieldSeparator = searchKey.indexOf(',');
   if(indexOfFieldSeparator < 0)
   {
    filter.append(searchKey);
   }
   else
   {
    filter.append(searchKey, 0, indexOfFieldSeparator);
   }
   // A null node value matches rows whose key column is NULL.
   if(keyValue == null)
   {
    filter.append(" IS NULL");
   }
   else if(keyValue.indexOf('%') < 0 && keyValue.indexOf('_') < 0)
   {
    filter.append('=').append('\'');
   }
   else
   {
    filter.append(" LIKE '");
   }
   //单引号需转义，避免破坏SQL字符串
   if(keyValue != null)
   {
    filter.append(keyValue.replace("'", "''")).append('\'');
   }

   query(new QueryEvent(filter.toString()));
  }
 }
}
