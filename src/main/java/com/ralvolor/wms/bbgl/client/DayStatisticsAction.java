/*
 * Opens a dialog for settling stock of one or more warehouses up to a cut-off date. As the
 * warehouse selection changes, a label beside the selector shows that warehouse's latest and
 * earliest settlement dates from ckxx. Three buttons fill the date with last month's end, last
 * Sunday or yesterday. Saving first asks the server for unapproved vouchers on or before the date;
 * if any come back they are listed and saving stops, otherwise a second request performs the
 * settlement.
 */
package com.ralvolor.wms.bbgl.client;

import com.ralvolor.wms.bbgl.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.MultiComboBox;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

///
/// 日结处理的客户端程序。
///
public class DayStatisticsAction extends ZCAction
{
    
    public DayStatisticsAction()
    {
        super("库存结算(D)");
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // A new IUPane is built on every invocation, so the date and selection start fresh each
        // time.
        ZCFixPanel.showWithDialog(null, getName(), true, new IUPane());
    }
    
    ///
    /// 编辑界面
    ///
    class IUPane extends EditPaneRoot implements ItemListener
    {
        ///
        /// 界面组件定义
        private final ZCDateTextField txtJsrq = new ZCDateTextField();
        private MultiComboBox cbJscks;
        private final AbstractButton cmdLastMonthEndDate = new ZCButton("上月末(N)");
        private final AbstractButton cmdLastWeekend = new ZCButton("上周末(E)");
        private final AbstractButton cmdLastDay = new ZCButton("昨天(L)");
        private final JLabel lblJsxx = new JLabel();

        
        /**
         * Save and close go to the base class; every other source is one of the three date
         * buttons, whose date is worked out from today.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            if (source == cmdSave || source == cmdClose)
            {
                super.actionPerformed(e);
            }
            else
            {
                Calendar today = Calendar.getInstance();
                if (source == cmdLastMonthEndDate)
                {
                    // Example: on 15 March, day 1 minus one day gives the last day of February,
                    // the 28th or 29th.
                    today.set(Calendar.DATE, 1); //设为当月的第一天
                    today.add(Calendar.DATE, -1); //经调减一天，则为上月的最后一天
                }
                else if (source == cmdLastWeekend)
                {
                    // The week is taken to start on Monday whatever the default locale says.
                    today.setFirstDayOfWeek(Calendar.MONDAY);
                    // Example: on a Wednesday this moves back to Monday and then to the Sunday
                    // before; on a Sunday, whose Monday-based week began six days earlier, it
                    // yields the Sunday one week back rather than today.
                    today.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); //设为当周的星期一
                    today.add(Calendar.DATE, -1); //经调减一天，则为上周的最后一天
                }
                else
                {
                    today.add(Calendar.DATE, -1);
                }
                txtJsrq.setDate(today.getTime());
                txtJsrq.requestFocus();
                // Puts the caret after the date text so typing continues from its end.
                txtJsrq.setCaretPosition(txtJsrq.getDocument().getLength());
            }
        }

        /**
         * Lays out three rows, wires the date buttons to actionPerformed and registers
         * itemStateChanged on the warehouse selector.
         */
        @Override
        protected JPanel jbInit(AbstractButton cmdSave)
        {
            ZCFixPanel pane = new ZCFixPanel();
            
            //以下为第一行的标签
            JLabel lbl = new JLabel("请注意：结算期间，不允许做任何仓库单据的审核或取消审核操作");
            lbl.setForeground(Color.red);
            pane.addComToModel(lbl, 5);
            
            pane.newLine();
            
            // 以下为第二行的标签
            pane.addComToModel(lbl = new JLabel("结算仓库(S)"));
            JPanel jsckBar = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
            cbJscks = ObjectFactory.createCkMultiComboBox(lbl.getText(), true);
            // With a single warehouse there is nothing to choose, so the selector is disabled.
            if (this.cbJscks.getAllItems().length == 1)
            {
                this.cbJscks.setEnabled(false);
            }
            jsckBar.add(cbJscks);
            lbl.setLabelFor(cbJscks);
            lbl.setDisplayedMnemonic('S');
            // The label sits beside the selector and is filled by itemStateChanged.
            jsckBar.add(lblJsxx);
            lblJsxx.setForeground(SystemColor.windowText);
            pane.addComToModel(jsckBar, 5);
            
            //以下为第三行的标签
            pane.newLine();            
            pane.addComToModel(lbl = new JLabel("结算截止日(D)"));
            pane.addComToModel(txtJsrq);
            lbl.setLabelFor(txtJsrq);
            lbl.setDisplayedMnemonic('D');
            pane.addComToModel(cmdLastMonthEndDate);
            pane.addComToModel(cmdLastWeekend);
            pane.addComToModel(cmdLastDay);
            cmdLastMonthEndDate.addActionListener(this);
            cmdLastWeekend.addActionListener(this);
            cmdLastDay.addActionListener(this);

            
            new TextFieldGroup(new JComponent[] {cbJscks, txtJsrq}, cmdSave);

            //以下表示“最后一次结算日期”
            final Object lastSelectedItem = cbJscks.getSelectedItem();
            cbJscks.setSelectedItem(null);
            cbJscks.addItemListener(this);
            // With nothing preselected the label stays empty until a warehouse is picked.
            if (lastSelectedItem != null)
            {
                cbJscks.setSelectedItem(lastSelectedItem);
            }

            return pane;
        }

        
        ///
        /// 保存修改的内容
        ///
        @Override
        public boolean save(AbstractButton cmdSave)
        {
            Object[] selectedStocks = cbJscks.getSelectedObjects();
            // The array is sized to all items, not just the selected ones, so entries after the
            // last selected warehouse stay null; ComboItem entries are replaced by their id.
            Object[] jsckIDs = new String[cbJscks.getItemCount()];
            for (int i = 0; i < selectedStocks.length; ++i)
            {
                Object cellValue = selectedStocks[i];
                //如果是 ComboItem，取出 id
                if (cellValue instanceof ComboItem)
                {
                    cellValue = ((ComboItem) cellValue).getId();
                }
                jsckIDs[i] = cellValue;
            }
            
            // The date is sent as the field's raw text.
            final String jsrq = txtJsrq.getText();

            //先检查结算日或之前有无未审核的单据
            ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPBBGL, Constant.CKRJS_VALIDATION, new Object[]{jsckIDs, jsrq});
            if (SecureAccesser.isSuccess(ofs, null))
            {
                final Vector<Vector> uncheckedVouchers = (Vector<Vector>) ofs.getReturnedValue();
                // Any unapproved voucher blocks settlement: the vouchers are listed in a table
                // inside the error dialog and save returns false.
                if (uncheckedVouchers.size() > 0)
                {
                    Object[] os = new Object[]{"单据类别", "单号", "日期", "仓库", "制单人"};
                    final boolean[] zs = new boolean[7];
                    zs[6] = true;
                    //未审核单据列表
                    MainPaneRoot mpr = new MainPaneRoot(os, "", zs);
                    ClientUtil.setCkbhColumnCellRenderer(mpr, "仓库");
                    // One row more than the voucher count, capped at 30: 4 vouchers give 5 visible
                    // rows, 50 give 30.
                    mpr.getMainTable().setVisibleRowCount(Math.min(uncheckedVouchers.size() + 1, 30)); //最多显示 30 行
                    mpr.loadDataToTable(uncheckedVouchers);
                    String tip = "<html><font color=red>在新结算日(" + jsrq + ")或之前有未审核的仓库单据存在，"
                            + "<br>请先根据实际情况对这些单据进行处理（纠正单据日期，审核单据或更改结算截止日期）";
                    JOptionPane.showMessageDialog(this, new Object[] {tip, mpr}, DayStatisticsAction.this.getName(), JOptionPane.ERROR_MESSAGE);
                    txtJsrq.requestFocus();
                    return false;
                }
                else //结算
                {
                    //提交结算
                    ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPBBGL, Constant.CKRJS, new Object[]{jsckIDs, jsrq});
                    if (SecureAccesser.isSuccess(ofs, null))
                    {
                        ZCFixPanel.showMessageDialog(this, "结算成功");
                    }
                    // The result comes from the settlement request whether or not the success
                    // message was shown.
                    return ofs.isSuccess();
                }
            }
            // Reached when the validation request does not succeed; nothing is settled.
            return false;
        }

        
        ///
        /// 得到新创建的数据模型
        ///
        @Override
        protected Object getNewData()
        {
            return null;
        }

        @Override
        public void itemStateChanged(ItemEvent e)
        {
            // Selection and deselection events both land here, as the state change is not checked,
            // so the label follows the last event received.
            Object item = e.getItem(); //可能为 null 或其他
            if (item == null)
            {
                lblJsxx.setText(null);
                return;
            }
            
            //选中其他
            Map<String, String> jsxx = ClientUtil.getSingleRow("SELECT zzjsr,zjjsr FROM ckxx WHERE dm=?", item);
            // No matching ckxx row clears the label.
            if (jsxx == null)
            {
                lblJsxx.setText(null);
            }
            else if ("".equals(jsxx.get("zzjsr")))
            {
                lblJsxx.setText("从未结算");
            }
            else
            {
                lblJsxx.setText(String.format("最近结算日：%s，最早结算日：%s", jsxx.get("zjjsr"), jsxx.get("zzjsr")));
            }
        }
    }
}
