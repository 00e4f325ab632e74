/*
 * Swing panel for editing a weekly backup schedule and showing the latest backup file information.
 * The constructor builds the fields and jbInit lays them out in four rows; the combo listener
 * enables the end time and interval fields only for periodic runs. getBackupinf reads the controls
 * back through the getters into a Backupinf, all as strings, while notifyJobScheduleStatus fills
 * the controls from a map of stored values. Weekdays are encoded as bit flags, one per checkbox.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.sys.data.Backupinf;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.ZCRenderer;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

class AutoBackup extends JComponent implements ItemListener {

    private final ButtonGroup bgFreqType = new ButtonGroup();
    protected JCheckBox[] chkWeeksDay;
    protected ZCDateTextField txtActiveStartTime,  txtActiveEndTime;
    protected JTextComponent txtFileName;
    protected JComboBox cbSubtype;
    protected ZCIntTextField txtSubdayInterval,  txtBlsj; 

    AutoBackup() {
        // Both time fields parse and show times in six-digit HHmmss form, matching the defaults
        // jbInit writes into them.
        txtActiveStartTime = new ZCDateTextField(new SimpleDateFormat("HHmmss"));
        txtActiveEndTime = new ZCDateTextField(new SimpleDateFormat("HHmmss"));
        txtFileName = new JTextArea(2, 20);
        txtSubdayInterval = new ZCIntTextField(1L,1440L,5);
        txtBlsj = new ZCIntTextField(1L,99L,3);
        jbInit();
    }

    void jbInit() {
        // Four rows, filled in add order: file info, weekdays, daily frequency, history cleanup.
        setLayout(new GridLayout(4, 0));

        // The group holds only this button, created selected, so getFreqType yields its action
        // command 8.
        JRadioButton rbMonth = new JRadioButton("每周", true);
        rbMonth.setActionCommand(Integer.toString(8));
        bgFreqType.add(rbMonth);

        txtFileName.setBorder(BorderFactory.createTitledBorder("最新备份文件信息"));
        add(txtFileName);
        txtFileName.setEditable(false);

        JPanel freqInterval = new JPanel(new FlowLayout(FlowLayout.LEADING));
        freqInterval.setBorder(BorderFactory.createTitledBorder("发生频率（每周）"));
        final String[] weekDay = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        chkWeeksDay = new JCheckBox[weekDay.length];
        for (int i = 0; i < chkWeeksDay.length; i++) {
            JCheckBox chkOne = chkWeeksDay[i] = new JCheckBox(weekDay[i]);
            // Sunday starts unchecked and Monday through Saturday checked, so the default interval
            // is 2+4+8+16+32+64 = 126.
            if (i > 0) {
                chkOne.setSelected(true);
            }
            //星期日~星期六依次对应位标志1,2,4,...64
            chkOne.setActionCommand(Integer.toString(1 << i));
            freqInterval.add(chkOne);
        }

        add(freqInterval);

        JPanel freqRecurrence = new JPanel(new GridBagLayout());
        freqRecurrence.setBorder(BorderFactory.createTitledBorder("每日频率"));

        ZCRenderer rdr = new ZCRenderer(new ComboItem[]{
                    new ComboItem(new Integer(1), "一次于指定起始时间"),
                    new ComboItem(new Integer(4), "以指定分钟为周期"),
                    new ComboItem(new Integer(8), "以指定小时为周期")
                });

        // The combo's items come from the renderer's ids; getSubdayType parses the selected item's
        // string form as an int, so each item must print as an integer.
        cbSubtype = new JComboBox(rdr.getIds());
        cbSubtype.setRenderer(rdr);
        freqRecurrence.add(cbSubtype);

        freqRecurrence.add(new JLabel("起始于(时:分:秒)："));
        freqRecurrence.add(txtActiveStartTime);
        freqRecurrence.add(new JLabel("终止于："));
        freqRecurrence.add(txtActiveEndTime);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = 0;
        gbc.gridy = 1;
        freqRecurrence.add(txtSubdayInterval, gbc);

        txtSubdayInterval.setText(Integer.toString(1));

        // These start disabled; itemStateChanged turns them on only once a subtype above 1 is
        // selected.
        txtActiveEndTime.setEnabled(false);
        txtSubdayInterval.setEnabled(false);
        cbSubtype.addItemListener(this);

        txtActiveEndTime.setColumns(7);
        txtActiveStartTime.setColumns(7);
        txtActiveStartTime.setText(Integer.toString(163059));
        txtActiveEndTime.setText(Integer.toString(235959));

        add(freqRecurrence);

        JPanel pane = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pane.setBorder(BorderFactory.createTitledBorder("对备份历史文件的处理"));
        pane.add(new JLabel("删除早于"));
        pane.add(txtBlsj);
        pane.add(new JLabel("周的文件"));
        txtBlsj.setText(Integer.toString(1));
        
        add(pane);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Deselection events are ignored, so each combo change is handled once, for the newly
        // selected item.
        if (e.getStateChange() != ItemEvent.SELECTED) {
            return;
        }
        int selectedSubtype = getSubdayType();
        // Subtype 1 (once at the start time) needs no end time or interval; 4 and 8 (minute and
        // hour periods) need both.
        txtActiveEndTime.setEnabled(selectedSubtype > 1);
        txtSubdayInterval.setEnabled(selectedSubtype > 1);
    }

    public Backupinf getBackupinf() {
        Backupinf backupinf = new Backupinf();
        // Every numeric value is stored as its decimal string.
        backupinf.setFreqtype(Integer.toString(getFreqType()));
        backupinf.setFreqinterval(Integer.toString(getFreqInterval()));
        backupinf.setFreqrecurrencefactor(Integer.toString(getFreqRecurrenceFactor()));
        backupinf.setActivestarttime(getActiveStartTime());
        backupinf.setSubdaytype(Integer.toString(getSubdayType()));
        backupinf.setSubdayinterval(Integer.toString(getSubdayInterval()));
        backupinf.setActiveendtime(getActiveEndTime());
        return backupinf;
    }

    public void setFileInfo(String fileInfo)  {
        txtFileName.setText(fileInfo);
    }

    public void notifyJobScheduleStatus(Map info) {
        // A null map leaves the controls unchanged.
        if (info == null) {
            return;
        }
        // String concatenation turns a missing key into "null", which makes new Integer throw
        // NumberFormatException; otherwise the equal combo item is selected, and when the
        // selection changes itemStateChanged updates the enabled fields.
        cbSubtype.setSelectedItem(new Integer(info.get("frequency") + ""));
        txtActiveStartTime.setText((String) info.get("starttime"));
        txtActiveEndTime.setText((String) info.get("endtime"));
        txtSubdayInterval.setText((String) info.get("freinterval"));
        txtBlsj.setText((String) info.get("blsj"));
        int[] week = new int[7];
        // Each weekday value must be an integer string, since Integer.parseInt throws on null or
        // other text.
        week[0] = Integer.parseInt( (String) info.get("sun"));
        week[1] = Integer.parseInt( (String) info.get("mon"));
        week[2] = Integer.parseInt( (String) info.get("tue"));
        week[3] = Integer.parseInt( (String) info.get("wed"));
        week[4] = Integer.parseInt( (String) info.get("thu"));
        week[5] = Integer.parseInt( (String) info.get("fri"));
        week[6] = Integer.parseInt( (String) info.get("sat"));
        for (int i = 0; i < week.length; i++) {
            // Only the value 1 checks a day; any other number unchecks it.
            chkWeeksDay[i].setSelected((week[i] == 1) ? true : false);
        }
    }

    int getFreqType() {
        return Integer.parseInt(bgFreqType.getSelection().getActionCommand());
    }

    //将选中的星期按位合并
    int getFreqInterval() {
        // ORs the flags of the checked days; e.g. Monday (2) and Wednesday (8) give 10, and no
        // checked day gives 0.
        int interval = 0;
        for (int i = 0; i < chkWeeksDay.length; i++) {
            JCheckBox chkOne = chkWeeksDay[i];
            if (chkOne.isSelected()) {
                interval |= Integer.parseInt(chkOne.getActionCommand());
            }
        }
        return interval;
    }

    String getActiveStartTime() {
        String txt = txtActiveStartTime.getText();
        // An empty field falls back to a fixed default rather than returning an empty string.
        if (txt.length() == 0) {
            txt = Integer.toString(10000);
        }
        return txt;
    }

    String getActiveEndTime() {
        String txt = txtActiveEndTime.getText();
        // An empty end time becomes 235959, the same value jbInit puts in the field.
        if (txt.length() == 0) {
            txt = Integer.toString(235959);
        }
        return txt;
    }

    int getFreqRecurrenceFactor() {
        return 1;
    }

    int getSubdayType() {
        return Integer.parseInt(cbSubtype.getSelectedItem() + "");
    }

    int getSubdayInterval() {
        String value = txtSubdayInterval.getText();
        // An empty field counts as 1; other text is parsed as is, and Integer.parseInt throws
        // NumberFormatException if it is not an integer.
        if (value.length() < 1) {
            return 1;
        }
        return Integer.parseInt(value);
    }
}
