/*
 * Panel for database backup done on the server. Every operation is a SecureAccesser.commitRequest
 * with the DBBACKUP catalog and an action constant, and the panel only collects inputs and reacts
 * to success. The constructor lays out the controls, then asks the server for the current backup
 * status to fill the directory, the last file information and the schedule buttons. Manual backup,
 * starting the scheduled job and stopping it each send one request. Each successful start or stop
 * swaps which of the two schedule buttons is enabled.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.sys.data.Autobackup;
import com.ralvolor.wms.sys.data.Backupinf;
import com.ralvolor.wms.sys.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DBbackup extends JPanel implements ActionListener, ItemListener
{
	/**
	 * Catalog sent with every request from this panel.
	 */
	private final int catalog = Catalog.DBBACKUP;
	private final JComboBox cbFileDir = createSjbfmlComboBox(); // 备份目录
	private AutoBackup autoBackupSchedule;
	private final JCheckBox chkDifferential = new JCheckBox("差异备份");
	private final JButton btnBackup = new ZCButton("立即备份(B)");
	private final JButton btnClose = new ZCButton("退出(X)");
	private final JButton cmdEnableAutoBackup = new ZCButton("启用(Q)");
	private final JButton cmdDisableAutoBackup = new ZCButton("停用(T)");

	/**
	 * getLabelForInput passes label captions through ZCAction.getNameFrom, which returns the
	 * displayed text and fills a one-element array with the mnemonic key.
	 */
	protected static String WINDOW_TITLE = "SQL Server 数据库备份－示例物流";
	protected static String NOT_FOUND_CONFIG_FILE = "找不到数据库连接配置文件";
	protected static String DATABASE_NAME = "目标数据库(K)";
	protected static String BACKUP_FILE_DIR = "存放在服务器的路径(L)";
	protected static String BACKUP_FILE = "备份文件(F)";

	public DBbackup()
	{
		jbInit();
		showAutoBackupScheduleInfo();
	}

	protected void jbInit()
	{
		final JPanel center = new JPanel(new GridBagLayout());
		JPanel detailPane = new JPanel(new GridBagLayout());
		Insets insets = new Insets(5, 5, 5, 0);
		detailPane.add(getLabelForInput(BACKUP_FILE_DIR, cbFileDir), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
		detailPane.add(cbFileDir, new GridBagConstraints(1, 0, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		detailPane.add(chkDifferential, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
		JPanel autoBackup = new JPanel(new GridBagLayout());
		autoBackup.setBorder(BorderFactory.createTitledBorder("自动备份调度作业"));
		JPanel autoBacupCommands = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		autoBacupCommands.add(cmdEnableAutoBackup);
		autoBacupCommands.add(cmdDisableAutoBackup);
		cmdEnableAutoBackup.addActionListener(this);
		cmdDisableAutoBackup.addActionListener(this);
		autoBackup.add(autoBackupSchedule = new AutoBackup());
		autoBackup.add(autoBacupCommands, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		detailPane.add(autoBackup, new GridBagConstraints(0, 4, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		// Nine equal rows with a 10-pixel vertical gap (insets top 5 plus bottom 5) keep the two
		// buttons small and stacked at the top.
		JPanel buttonPane = new JPanel(new GridLayout(9, 1, 30, insets.top + insets.bottom));
		btnClose.addActionListener(this);
		btnBackup.addActionListener(this);
		buttonPane.add(btnClose);
		buttonPane.add(btnBackup);
		buttonPane.add(Box.createGlue());
		center.add(detailPane, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, insets, 0, 0));
		center.add(buttonPane, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, insets, 0, 0));
		cbFileDir.addItemListener(this);
		// Editable so a directory not in the list can be typed.
		cbFileDir.setEditable(true);
		add(center);
	}

	private JLabel getLabelForInput(String labelCaption, Component target)
	{
		int[] mnemonic = new int[1];
		labelCaption = ZCAction.getNameFrom(labelCaption, mnemonic);
		JLabel lblRet = new JLabel(labelCaption);
		lblRet.setLabelFor(target);
		lblRet.setDisplayedMnemonic(mnemonic[0]);
		return lblRet;
	}

	/**
	 * Any source other than the backup and schedule buttons, in practice btnClose, disposes the
	 * enclosing window.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Component source = ((Component)e.getSource());
		if (source == btnBackup)
			backup(source);
		else if (source == cmdEnableAutoBackup)
			enableAutoBackup(source, autoBackupSchedule.getBackupinf());
		else if (source == cmdDisableAutoBackup)
			disableAutoBackup(source);
		else
			close(source);
	}

	/**
	 * Collects the schedule from the AutoBackup panel into an Autobackup record, plus one 1/0 flag
	 * per chkWeeksDay checkbox, and sends START with both. On success the pressed enable button is
	 * disabled and the disable button enabled.
	 */
	private void enableAutoBackup(Component source, Backupinf backupinf)
	{
		String dir = (String)cbFileDir.getSelectedItem();
		Autobackup autobackup = new Autobackup();
		autobackup.starttime = backupinf.getActivestarttime();
		autobackup.endtime = backupinf.getActiveendtime();
		autobackup.frequency = String.valueOf(autoBackupSchedule.cbSubtype.getSelectedItem());
		autobackup.freinterval = autoBackupSchedule.txtSubdayInterval.getText();
		autobackup.blsj = autoBackupSchedule.txtBlsj.getText();
		autobackup.backupdir = dir;
		int[] week = new int[autoBackupSchedule.chkWeeksDay.length];
		for (int m = 0; m < week.length; m++)
			week[m] = autoBackupSchedule.chkWeeksDay[m].isSelected() ? 1:0;
		ObjectFromServlet ofs = SecureAccesser.commitRequest(catalog, Constant.START, new Object[]{autobackup, week});
		if (SecureAccesser.isSuccess(ofs, source))
		{
			cmdDisableAutoBackup.setEnabled(true);
			source.setEnabled(false);
		}
	}

	/**
	 * Sends STOP with no payload and, on success, swaps the button states the other way.
	 */
	private void disableAutoBackup(Component source)
	{
		ObjectFromServlet ofs = SecureAccesser.commitRequest(catalog, Constant.STOP, null);
		if (SecureAccesser.isSuccess(ofs, source))
		{
			cmdEnableAutoBackup.setEnabled(true);
			source.setEnabled(false);
		}
	}

	private void close(Component source)
	{
		SwingUtilities.getWindowAncestor(this).dispose();
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() != ItemEvent.SELECTED)
			return;
		e.getSource();
	}

	/**
	 * Reads the server status map. An empty or missing map means no job exists, leaving only the
	 * enable button active.
	 */
	private void showAutoBackupScheduleInfo()
	{
		ObjectFromServlet ofs = SecureAccesser.commitRequest(catalog, Constant.SHOW_BACKUP, null);
		if (SecureAccesser.isSuccess(ofs, this))
		{
			Map statusData = (Map)ofs.getReturnedValue();
			if (statusData == null || statusData.size() <= 0)
			{
				// 无数据
				cmdEnableAutoBackup.setEnabled(true);
				cmdDisableAutoBackup.setEnabled(false);
				return;
			}
			cbFileDir.setSelectedItem(statusData.get("backupdir"));
			String fileName = (String)statusData.get("filename");
			if (fileName == null)
				fileName = "";
			// A size of 2048 is shown as "2048 K"; a missing size or file name shows as empty
			// text.
			Object fileSize = statusData.get("filesize");
			if (fileSize == null)
				fileSize = "";
			else
				fileSize = new StringBuilder().append(fileSize).append(" K").toString();
			autoBackupSchedule.setFileInfo(new StringBuilder().append("文件名：").append(fileName).append("\n文件大小：").append(fileSize).toString());
			cmdDisableAutoBackup.setEnabled("1".equals(statusData.get("sfqy")));
			// This reads the enable button before the next line updates it. The schedule panel is
			// therefore refreshed from the status only when the enable button was active in the
			// previous state. The next line then leaves exactly one of the two buttons enabled.
			if (cmdEnableAutoBackup.isEnabled())
				autoBackupSchedule.notifyJobScheduleStatus(statusData);
			cmdEnableAutoBackup.setEnabled(!cmdDisableAutoBackup.isEnabled());
		}
	}

	/**
	 * An empty or null directory aborts silently. Otherwise BACKUP is sent with the differential
	 * flag as "true" or "false" and the directory, and success refreshes the status display.
	 */
	protected void backup(Component source)
	{
		String file = (String)cbFileDir.getSelectedItem();
		if (file == null || file.length() < 1)
			return;
		ObjectFromServlet ofs = SecureAccesser.commitRequest(catalog, Constant.BACKUP, new Object[]
				{
				String.valueOf(this.chkDifferential.isSelected()), file
				});
		if (SecureAccesser.isSuccess(ofs, source))
		{
			JOptionPane.showMessageDialog(source, "备份成功完成", WINDOW_TITLE, JOptionPane.INFORMATION_MESSAGE);
			showAutoBackupScheduleInfo();
		}
	}

	/**
	 * Static factory for the backup-directory selection list, built by
	 * ObjectFactory.createSelection with the persistentStoreNew client property set to FALSE.
	 */
	public static JComboBox createSjbfmlComboBox()
	{
		JComboBox cbSelection = ObjectFactory.createSelection("数据库备份目录");
		cbSelection.putClientProperty("persistentStoreNew", Boolean.FALSE);
		return cbSelection;
	}

}
