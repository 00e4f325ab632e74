/*
 * Counts, per storage location or per inventory code, the distinct zlbh values over a chosen
 * period, in two tabs that share a base report pane. The base pane's query panel collects
 * warehouse, period, direction and two checkboxes. Each tab's doQuery turns those choices into SQL
 * against a summary view chosen by the direction, then hands the SQL to showResult. When monthly
 * counts are requested, showResult pivots the per-month rows of each key into one row with a
 * column per month and puts the key's total into the fixed count column. Month columns are added
 * to the column model by hand and removed again at the start of every query.
 */
package com.ralvolor.wms.bbgl.client;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

///
/// 出入库频率分析界面
///
public class CrkplPane extends JPanel
{
    public CrkplPane()
    {
        super(new BorderLayout());
        
        JTabbedPane container = new JTabbedPane();
        container.add("按库位分析", new LocationReport());
        container.add("按存货编码分析", new ProductReport());
        // Each tab is cast to MainPaneRoot and given the same module ID.
        for (int i = container.getTabCount() - 1; i >= 0; --i)
        {
            MainPaneRoot mpr = (MainPaneRoot) container.getComponent(i);
            mpr.setModuleID("106CRKPL");
        }
        add(container);
    }
    
    
    //统计报表类的基类
    abstract class Base extends ReportPane
    {
        /**
         * These query widgets are created in getQueryPane and read by the subclasses' doQuery, so
         * they stay null until the query pane has been built.
         */
        JComboBox cbTjck;
        JComboBox cbTjfw;
        JCheckBox chkGroupByMonth;
        JCheckBox chkShowZero;

        /**
         * Columns in the model right after construction; showResult treats these as fixed and
         * everything after them as month columns.
         */
        final int INITIAL_COLUMN_COUNT; //模型初始的列数

        
        Base(Object[] columns)
        {
            super(columns, "", false);
            
            // Turned off so that adding month columns to the model in showResult does not make
            // JTable rebuild its column model from the model; columns are managed by hand instead.
            mainTable.setAutoCreateColumnsFromModel(false);
            INITIAL_COLUMN_COUNT = mainTableModel.getColumnCount();
            // LocationReport reads its key from view column 0, so the first column has to stay
            // first.
            mainTable.getTableHeader().setReorderingAllowed(false);
        }

        @Override
        protected QueryPane getQueryPane()
        {
            //参数为 条件构建 框
            QueryItem item = new QueryItem("统计仓库", cbTjck = ObjectFactory.createrkckComBox(), "ckmc", (byte) 0);
            item.setSelected(true);
            qp.addQueryItem(item);

            //参数为 条件构建 框
            RangeIndxPane dateRange = ObjectFactory.createDateRange(ObjectFactory.TYPE_BEGIN_DATE.YEAR_FIRST);
            item = new QueryItem("统计期间", dateRange, "rq", (byte) 0);
            item.setGridWidth(3);
            item.setSelected(true);
            qp.addQueryItem(item, true, 0);
            
            
            //参数为 条件构建 框
            cbTjfw = new ZCComboBox(new Object[] { "cr", "r", "c" },
                    new Object[] { "出库+入库", "仅 入库", "仅 出库" });
            item = new QueryItem("统计范围", cbTjfw, "", (byte) 0);
            item.setSelected(true);
            cbTjfw.setToolTipText("不统计空托盘的出入库");
            qp.addQueryItem(item);
            chkGroupByMonth = new JCheckBox("显示每月次数");
            qp.addComponent(chkGroupByMonth, 1, 1, true, 2);
            chkShowZero = new JCheckBox("显示未出现一次出入库的记录");
            qp.addComponent(chkShowZero, 1, 1, true, 2);
            
            return qp;

        }
        
        /**
         * Reloads mpr from sql. fixedColumnCount is the column count before any month columns.
         * With showSumForMonth set, each raw row must hold the fixed columns with the month in
         * place of the last one, followed by the count. Rows of one key must be adjacent, which
         * ORDER BY 1 in doQuery provides.
         */
        void showResult(MainPaneRoot mpr, String sql, boolean showSumForMonth, int fixedColumnCount)
        {
            mpr.clearTable();
            
            //移掉所有的动态列
            TableColumnModel tcm = mpr.getMainTable().getColumnModel();
            RWTableModel tm = mpr.getMainTableModel();
            // Repeatedly removes the column at fixedColumnCount, dropping the previous query's
            // month columns from the view; the model keeps its extra columns for reuse.
            while (tcm.getColumnCount() > fixedColumnCount)
            {
                tcm.removeColumn(tcm.getColumn(fixedColumnCount));
            }
            
            //从SQL得到结果集
            Vector<Vector> resultSet = ClientUtil.getSqlResult(sql);
            // A null or empty result leaves the table cleared and adds no month columns.
            if (resultSet != null && resultSet.size() > 0)
            {
                if (showSumForMonth) //需要将同一个 id 的数据转换到同一行中（同一个库位或同一个存货编码）
                {
                    //得到不重复的月份列表
                    List<String> allDistinctMonths = new ArrayList<String>(12);
                    for (int i = 0; i < resultSet.size(); i++)
                    {
                        final Vector<String> oneRow = resultSet.get(i);
                        String month = oneRow.get(fixedColumnCount - 1); //假定固定列的最后一列是月份
                        // Empty month strings are skipped so they get no column.
                        if (month.length() > 0 && allDistinctMonths.indexOf(month) < 0)
                        {
                            allDistinctMonths.add(month);
                        }
                    }
                    // Sorting lets binarySearch below find each month's column, and orders the
                    // columns by the month strings.
                    Collections.sort(allDistinctMonths);

                    final int newColumsCount = fixedColumnCount + allDistinctMonths.size();
                    int sum = 0;
                    String lastId = null;
                    Vector<Vector> resultSet2 = new Vector<Vector>(resultSet.size() / 12);
                    Vector<String> lastNewRow = null;
                    // Example with fixedColumnCount 2: rows (A1,2401,3), (A1,2403,5), (B2,2401,2)
                    // give months 2401 and 2403 and output rows (A1,8,3,5) and (B2,2,2,null).
                    for (int i = 0; i < resultSet.size(); i++)
                    {
                        final Vector<String> oneRow = resultSet.get(i);
                        String id = oneRow.get(0); //假定第一个是 id
                        String month = oneRow.get(fixedColumnCount - 1); //假定固定列的最后一列是月份
                        String value = oneRow.get(fixedColumnCount);
                        // A new key starts a new output row: the previous row's total is stored
                        // first, then the current input row itself is reused, grown with nulls to
                        // newColumsCount and its count cell cleared.
                        if (!id.equals(lastId))
                        {
                            if (lastNewRow != null)
                            {
                                // The total overwrites the month cell, which becomes the key's
                                // overall count column.
                                lastNewRow.set(fixedColumnCount - 1, Integer.toString(sum));
                            }
                            oneRow.setSize(newColumsCount);
                            oneRow.set(fixedColumnCount, null); //清除原来最后一列的值，其本应该在以下的代码中被放入生成的新的一列
                            lastNewRow = oneRow;
                            resultSet2.add(oneRow);
                            sum = 0;
                            lastId = id;
                        }
                        // Empty counts add nothing; a non-numeric count makes parseInt throw
                        // NumberFormatException.
                        if (value.length() > 0)
                        {
                            sum += Integer.parseInt(value);
                        }
                        
                        // An empty month is absent from the list and sorts before every other
                        // string, so binarySearch returns -1 and the value goes to column
                        // fixedColumnCount - 1, which the key's total later overwrites.
                        int indexOfMonthColumn = fixedColumnCount + Collections.binarySearch(allDistinctMonths, month);
                        lastNewRow.set(indexOfMonthColumn, value);
                    }
                    // The loop never reaches a key change after the final key, so its total is
                    // stored here.
                    if (lastNewRow != null)
                    {
                        lastNewRow.set(fixedColumnCount - 1, Integer.toString(sum));
                    }
                    
                    //如果 allDistinctMonths 都是同一年（取前两个字符比较），去掉字符串开头的前两个字符
                    if (!allDistinctMonths.isEmpty() && allDistinctMonths.get(0).substring(0, 2).equals(allDistinctMonths.get(allDistinctMonths.size() - 1).substring(0, 2)))
                    {
                        for (int i = allDistinctMonths.size() - 1; i >= 0; --i)
                        {
                            allDistinctMonths.set(i, allDistinctMonths.get(i).substring(2));
                        }
                    }
                    //加新增的列到模型
                    for (String oneMonth : allDistinctMonths)
                    {
                        // The model index is the column's position in the view, so after the fixed
                        // columns the nth month column reads model column fixedColumnCount + n.
                        TableColumn tc = new TableColumn(tcm.getColumnCount());
                        tc.setHeaderValue(oneMonth);
                        tcm.addColumn(tc);
                        // The model only grows, gaining a Number column when a query has more
                        // months than any earlier one; the header text comes from the TableColumn,
                        // not the model column name.
                        if (tm.getColumnCount() < tcm.getColumnCount())
                        {
                            tm.addColumn(oneMonth);
                            tm.setColumnClass(tm.getColumnCount() - 1, Number.class);
                        }
                    }
                    
                    resultSet = resultSet2;
                }
                
                mpr.loadDataToTable(resultSet);
            }
        }
    }
    
    
    ///
    /// 库位报表 Pane
    ///
    class LocationReport extends Base
    {
        public LocationReport()
        {
            super(new Object[] { "kwbh", "zcs" });
        }
        
        /**
         * Counts distinct zlbh per key, and per yf when monthly counts are on, from the view named
         * by the chosen range, limited by the query pane's filter.
         */
        @Override
        public void doQuery()
        {
            //得到相应的汇总表名称
            String viewID = (String) cbTjfw.getSelectedItem();
            // If the selected item is "cr", the view is v_report_kwcrkpl.
            String tableList = "v_report_kw" + viewID + "kpl";
            
            String fieldList = this.fieldList.substring(0, this.fieldList.lastIndexOf(',')); //去掉最后一个字段（zcs）后的字段列表
            String key = (String) mainTable.getColumnModel().getColumn(0).getIdentifier(); //第一列的字段名称（不一定是 kwbh）
            String groupByClause = "GROUP BY " + key;
            String orderByClause = "ORDER BY 1";
            StringBuffer selectClause = new StringBuffer("SELECT ").append(key);
            if (chkGroupByMonth.isSelected())
            {
                groupByClause += ",yf";
                selectClause.append(",yf");
            }
            selectClause.append(",COUNT(DISTINCT zlbh) zcs");
            
            final String sql;
            
            // The filtered, grouped count becomes subquery T, and every kwjbxx row of the chosen
            // warehouse is left-joined to it, so locations without counts still appear; the filter
            // applies only inside T.
            if (chkShowZero.isSelected()) //需要显示那些从来没有进/出库过的记录
            {
                String subQuery = createSQLBy(selectClause, tableList, qp.getFilter(), groupByClause, null);
                //仓库名称中的单引号需转义
                tableList = "(SELECT " + key + " K" + fieldList.substring(key.length()) 
                        + " FROM kwjbxx WHERE ckmc='" + String.valueOf(cbTjck.getSelectedItem()).replace("'", "''") + "')A"
                        + " LEFT JOIN (" + subQuery + ")T ON K=" + key;
                selectClause.setLength(7); //清除原来的所有内容（只剩下 SELECT） ，设回原始长度
                // The outer columns come from A and the month and count from T, in the layout
                // showResult expects.
                selectClause.append('K');
                selectClause.append(fieldList.substring(key.length())); //追加除第一个字段外的其余字段
                if (chkGroupByMonth.isSelected())
                {
                    selectClause.append(",yf");
                }
                selectClause.append(",zcs");
                sql = createSQLBy(selectClause, tableList, null, null, orderByClause);
            }
            else
            {
                sql = createSQLBy(selectClause, tableList, qp.getFilter(), groupByClause, orderByClause);
            }
 
            // The month column takes the place of the count column in each raw row, so
            // INITIAL_COLUMN_COUNT is the right fixed count for the pivot.
            showResult(this, sql, chkGroupByMonth.isSelected(), INITIAL_COLUMN_COUNT);
        }
    }
    

    ///
    /// 存货编码报表 Pane
    ///
    class ProductReport extends Base
    {
        public ProductReport()
        {
            super(new Object[] { "cpbh", "cpgg1", "cpgg2", "cpgg3", "zcs" });
        }
        
        /**
         * Unlike the location tab, always joins the count subquery to cpxx rows with sfyx=1: LEFT
         * keeps products with no counts, INNER keeps only those that have counts.
         */
        @Override
        public void doQuery()
        {
            /*得到相应的汇总表名称 */
            String viewID = (String) cbTjfw.getSelectedItem();
            String tableList = "v_report_cp" + viewID + "kpl";
            
            String fieldList = this.fieldList.substring(0, this.fieldList.lastIndexOf(',')); //去掉最后一个字段（zcs）后的字段列表
            String key = fieldList.substring(0, fieldList.indexOf(',')); //第一个字段名称
            String groupByClause = "GROUP BY " + key;
            String orderByClause = "ORDER BY 1";
            StringBuffer selectClause = new StringBuffer("SELECT ").append(key);
            if (chkGroupByMonth.isSelected())
            {
                groupByClause += ",yf";
                selectClause.append(",yf");
            }
            selectClause.append(",COUNT(DISTINCT zlbh) zcs");
            String subQuery = createSQLBy(selectClause, tableList, qp.getFilter(), groupByClause, null);
            
            //从 cpxx 中获取所有有效的存货编码，选中“显示未出现一次出入库的记录”时用 LEFT JOIN
            tableList = "(SELECT " + key + " K" + fieldList.substring(key.length()) + " FROM cpxx WHERE sfyx=1)A ";
            tableList += (chkShowZero.isSelected() ? "LEFT" : "INNER") + " JOIN(" + subQuery + ")T ON K=" + key;
            selectClause.setLength(7); //清除原来的所有内容（只剩下 SELECT） ，设回原始长度
            selectClause.append('K');
            selectClause.append(fieldList.substring(key.length())); //追加除第一个字段外的其余字段
            if (chkGroupByMonth.isSelected())
            {
                selectClause.append(",yf");
            }
            selectClause.append(",zcs");
            final String sql = createSQLBy(selectClause, tableList, null, null, orderByClause);
 
            showResult(this, sql, chkGroupByMonth.isSelected(), INITIAL_COLUMN_COUNT);
        }
    }
    
}
