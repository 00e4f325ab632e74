/*
 * Shows a server-side log file for one day, moves day by day, filters by search text and a size
 * limit, and saves the shown text to a local file. Each view request sends 'R', the day, the
 * trimmed search text and the spinner value under the operation number passed to the constructor.
 * The reply supplies the file name and content, and optionally the size in kilobytes. The previous
 * and next actions shift the shared day calendar by one day and reload; next is disabled while the
 * day shown is today.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.util.Catalog;
import com.usun.frame.client.MethodCallAction;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.file.FileUtil;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * 日志浏览，编辑，保存窗格。
 */
public class LogPane extends EditPaneRoot {
	private final JTextArea txtContent = new JTextArea(20,120);
	private final JTextField txtLogFileName =new JTextField(20),txtSearchText = new JTextField(20);
	private final Calendar today = Calendar.getInstance();
	/**
	 * The day being viewed, shared by loading and paging; it is cut to midnight in the constructor
	 * while today keeps the clock time, which works because only year and day of year are
	 * compared.
	 */
	private final Calendar month = (Calendar)today.clone();
	private final Action preA=new PageA(true), nextA=new PageA(false);
	private final JLabel lblFileSize = new JLabel();	//返回服务器端日志文件的大小
	/**
	 * Size limit in megabytes, from 0 to 100, default 1.
	 */
	private final JSpinner cbSize = new JSpinner(new SpinnerNumberModel(1,0,100,1));
	private final int opr;
	
	/**
	 * 通过对服务器端发出动作请求，获取当前日志文件的大小和内容。
	 * @param opr 发出动作请求的编号。
	 */
	public LogPane(int opr) {
		super();
		this.opr = opr;
		month.set(Calendar.HOUR_OF_DAY, 0);
		month.set(Calendar.MINUTE,0);
		month.set(Calendar.SECOND, 0);
		month.set(Calendar.MILLISECOND, 0);
	}
	
	boolean showLogOfCurrentMonth(){
		return showLogContent(month);
	}
	/**
	 * Named in the search button's MethodCallAction; reloads the current day with the current
	 * search text and limit.
	 */
	public void search(ZCAction a){
		showLogContent(month);
	}
	private boolean showLogContent(Calendar month){
		Integer size = (Integer)cbSize.getValue();
		if(size==null) size = 0;
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_SYS, opr,new Object[]{new Character('R'),month,txtSearchText.getText().trim(),size});
		if(SecureAccesser.isSuccess(ofs, this)){
			String[] ret = (String[])ofs.getReturnedValue();
			// Reply layout: [0] file name, [1] content, optional [2] size in kilobytes.
			if(ret!=null){
				txtLogFileName.setText(ret[0]);
				txtContent.setText(ret[1]);
			}
			if(ret!=null&&ret.length>2) {
				//缺省以K为单位，大于1024K就换成M单位
				String fileSize = ret[2];
				float kSize = Float.parseFloat(fileSize);
				String sizeUnit = String.valueOf('K');
				// Example: 2048.5 K exceeds 1024 and becomes about 2.0005, shown as 2M; 512.7 K
				// stays in K and shows as 512K, because the text after the dot is cut off, which
				// truncates rather than rounds.
				if(kSize>1024){
					kSize = kSize/1024;
					sizeUnit = String.valueOf('M');
				}
				fileSize = DecimalFormat.getInstance().format(kSize);
				int indexDot = fileSize.indexOf('.');
				if(indexDot>0) fileSize = fileSize.substring(0, indexDot);
				String sizeInfo = new StringBuilder("大小：").append(fileSize)
											.append(sizeUnit).toString();
				lblFileSize.setText(sizeInfo);
			}else lblFileSize.setText("");//缺省
			// Without a file name there is no log for this day, so backward paging is disabled.
			preA.setEnabled(ret!=null&&ret[0]!=null);//若日志文件为空不存在
		}
		return ofs.isSuccess(); 
	}

	@Override
	public boolean save(AbstractButton cmdSave) {
		String file = txtLogFileName.getText();
		// Keeps only the last path segment, trying '/' and then '\\'; /logs/app.log saves as
		// app.log, and a bare name stays whole since -1 + 1 = 0.
		int indexSeparator = file.lastIndexOf('/');
		if(indexSeparator<0) indexSeparator = file.lastIndexOf('\\');
		file = file.substring(1+indexSeparator);
		try {
			FileUtil.saveFile(this, null, new File(file), (String)getNewData());
			return true;
		} catch (IOException e) {
			ZCFixPanel.showMessageDialog(this, e.getMessage());
			return false;
		}
	}
	@Override
	protected JPanel jbInit(AbstractButton cmdSave) {
		ZCFixPanel ret = new ZCFixPanel();
		ret.setBorder(UIManager.getBorder("OptionPane.border"));
		ret.addComToModel(new JScrollPane(txtContent),5,1,1);
		ret.newLine();
		ret.addComToModel(new JLabel("限定最后"));
		ret.addComToModel(cbSize);
		ret.addComToModel(new JLabel("兆字节"));
		ret.addComToModel(txtSearchText,true);
		ret.addComToModel(new ZCButton(new MethodCallAction("搜索(F)",this,"search")));
		ret.newLine();
		ret.addComToModel(new JLabel("日志文件"));
		ret.addComToModel(txtLogFileName,3,true);
		ret.addComToModel(lblFileSize);
		lblFileSize.setHorizontalAlignment(SwingConstants.TRAILING);
		lblFileSize.setForeground(Color.blue);
		txtLogFileName.setEditable(false);
		cmdSave.setMnemonic(KeyEvent.VK_ENTER);
		cmdSave.setText("保存日志");
		return ret.getSubPane();
	}
	@Override
	protected Object getNewData() {
		return txtContent.getText().trim();
	}

	@Override
	protected Container createButtonsBar(List commands) {
		// Both are inserted at index 0, so the bar reads previous, next, then the inherited
		// commands.
		commands.add(0,new JButton(nextA));
		commands.add(0,new JButton(preA));
		return ZCFixPanel.getButtonPane(true,(Component[])commands.toArray(new Component[commands.size()]));
	}
	class PageA extends ZCAction{
		int step;
		/**
		 * up selects the previous-day action: step -1, left-arrow mnemonic, enabled at start; the
		 * next-day action starts disabled because viewing begins at today.
		 */
		PageA(boolean up){
			super(up?"前一个":"后一个");
			this.setMnemonic(up?KeyEvent.VK_LEFT:KeyEvent.VK_RIGHT);
			step = up?-1:1;
			setEnabled(up);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			month.add(Calendar.DATE, step);//按天前后翻页
			showLogContent(month);
			// Next stays enabled only while the shown day differs from today in year or in day of
			// year.
			nextA.setEnabled(month.get(Calendar.YEAR)!=today.get(Calendar.YEAR)||month.get(Calendar.DAY_OF_YEAR)!=today.get(Calendar.DAY_OF_YEAR));
		}
		
	}
}
