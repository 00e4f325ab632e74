/*
 * Customises the login window of the warehouse client and builds the main window once the server
 * accepts a login. When the hosting applet supplies an account list, a combo box is placed before
 * the user field, and picking an entry rewrites the servlet root URL so the login goes to that
 * account's path. After a successful login, getPlatform splits the license system name into a name
 * and an account book, publishes them and other server settings through UIManager and AppContext,
 * installs the user globally, and then opens MainPlatform.
 */
package com.ralvolor.wms.gui;

import com.usun.frame.client.LocalSetting;
import com.usun.frame.client.LoginGUIRoot;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.Entrance;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.Lisence;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.TableCellSearch;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * 特殊处理Lisence帐套问题，以{【系统名称】}设置到窗体标题位置。<br>
 * 插入登录信息的连接帐套选项。
 */
public class LoginGUI extends LoginGUIRoot implements ItemListener {
	
	public LoginGUI(){
		this(false);
	}
	
	public LoginGUI(boolean canCoosedConnection){
		super(canCoosedConnection);
	}
	
	protected void insertComponentsBeforeUser(ZCFixPanel container) {
		// The account selector appears only when the login runs inside an applet whose
		// "accountContexts" parameter is non-empty; otherwise the form keeps its default fields.
		Object loginApplet = getClientProperty("callback");
		if(!(loginApplet instanceof Applet)) return;
		String accountContexts = ((Applet)loginApplet).getParameter("accountContexts");
		if(accountContexts == null || accountContexts.length() <= 0) return;
		StringTokenizer st = new StringTokenizer(accountContexts, ";");
		if(st.countTokens() <= 0) return;
		JLabel lbl = new JLabel("账    套(Z)");
		container.addComToModel(lbl);
		ZCComboBox cbAccountList = new ZCComboBox();
		lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
		lbl.setLabelFor(cbAccountList);
		// Each ";"-separated entry has the form "label=value": the label is trimmed, the value is
		// kept as written, and entries without '=' are skipped.
		while(st.hasMoreTokens()){
			String one = st.nextToken();
			int equalMarkIndex = one.indexOf('=');
			if(equalMarkIndex >= 0){
				cbAccountList.addItem(one.substring(0, equalMarkIndex).trim(), one.substring(1 + equalMarkIndex));
			}
		}
		String oldRoot = getServerRoot();
		int slashIndex = oldRoot.indexOf('/', oldRoot.lastIndexOf("//") + 2);
		String accountId = oldRoot.substring(slashIndex + 1, oldRoot.length() - 1);
		cbAccountList.setSelectedItem(accountId);
		// The listener is added only after the initial selection, so presetting the current
		// account does not rewrite the server root.
		cbAccountList.addItemListener(this);
		container.addComToModel(cbAccountList, 2, true);
	}

	public void itemStateChanged(ItemEvent e) {
		// Deselect events are ignored, so each change of selection updates the root only once.
		if(e.getStateChange() != ItemEvent.SELECTED) return;
		String accountId = (String)e.getItem();
		String oldRoot = getServerRoot();
		int slashIndex = oldRoot.indexOf('/', oldRoot.lastIndexOf("//") + 2);
		String newRoot = new StringBuilder(oldRoot.substring(0, slashIndex + 1)).append(accountId).append('/').toString();
		putClientProperty("servletRoot", newRoot);
	}
	
	protected Window getPlatform(Object objectReturnFromServlet){
		// The servlet result must be a list holding the user info at index 0 and the license,
		// possibly null, at index 1.
		List retValue = (List) objectReturnFromServlet;
		UserInfoData uid = (UserInfoData)retValue.get(0);
		Lisence lis = (Lisence) retValue.get(1);
		String licenseUserInfo="";
		//特殊处理Lisence帐套问题，以{【系统名称】}设置到窗体标题位置
		String systemName;
		String accountBook = null;
		if(lis!=null){
			systemName = lis.getSysname();
			int indexSep = systemName.indexOf('-');
			// A dash at index 0 is not treated as a separator; for "WMS - Main" the system name is
			// "WMS" and the account book is "Main".
			if (indexSep>0){
				accountBook = systemName.substring(indexSep+1).trim();
				UIManager.put("accountBook", accountBook);
				systemName = systemName.substring(0,indexSep).trim();
			}
			UIManager.put("systemName",systemName);
			UIManager.put("system.about", lis.getSysname()+"<BR> 本产品使用权归:"+lis.getName()+"<BR>授权号:"+lis.getLisence()+"<BR>Example Corp.<BR> 版权所有<BR>");
			licenseUserInfo = "合法使用单位："+lis.getLisence();

		}else{
			systemName="立库管理系统";
			UIManager.put("systemName",systemName);
			UIManager.put("system.about", systemName+"<BR>Example Corp.<BR> 版权所有<BR>");
		}
		// The user is made global before the look and feel, settings and MainPlatform are set up,
		// because later steps and the platform can read it.
		UserInfoData.single=uid;
		PurviewManager.setSingleInstance(uid);
		//读取保存的外观信息
		String userChoosedLookAndFeel = LocalSetting.getString(false,"options.laf");
		if(userChoosedLookAndFeel!=null && !UIManager.getLookAndFeel().getName().equals(userChoosedLookAndFeel)){
			//只有当存在记录，并且存储的外观信息与当前外观信息不同时才更改
			try{
				UIManager.LookAndFeelInfo[] lafs = UIManager.getInstalledLookAndFeels();
				// Only an installed look and feel whose name matches the saved one is applied; any
				// failure is printed and the current one is kept.
				for(UIManager.LookAndFeelInfo laf : lafs){
					if(laf.getName().equals(userChoosedLookAndFeel)){
						UIManager.setLookAndFeel(laf.getClassName());
						break;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		setUI();
		String hiddenColumns = ClientUtil.getConfig("HiddenColumns");
		if(hiddenColumns!=null && hiddenColumns.length()>0) {
			//需要隐藏列，不论如何构造数据，都在列的头数组中
			List<char[]> globalHidedColumnsHeaderValue = new ArrayList<char[]>();
			// Column names may be separated by commas or whitespace.
			StringTokenizer st = new StringTokenizer(hiddenColumns,", \t\n\r");
			while(st.hasMoreTokens()){
				String field = st.nextToken();
				globalHidedColumnsHeaderValue.add(field.toCharArray());
			}
			UIManager.put("globalHidedColumnsHeaderValue",globalHidedColumnsHeaderValue);
		}
		if("0".equals(ClientUtil.getConfig("ERP_inteface_mode"))){
			//若与ERP不同步，隐藏ERP指令等ID
			List<char[]> globalHidedColumnsIdentifier = new ArrayList<char[]>(0);
			globalHidedColumnsIdentifier.add("erpdjbh".toCharArray());
			globalHidedColumnsIdentifier.add("erp_id".toCharArray());
			UIManager.put("globalHidedColumnsIdentifier",globalHidedColumnsIdentifier);
		}
		UIManager.put("CellInventoryFields", ClientUtil.getConfig("CellInventoryFields"));
		SysPropertyImpl.reset();
		//系统入口保存
		String entrances = ClientUtil.getConfig("wmcsEntrances");
		if(entrances!=null){
			StringTokenizer st = new StringTokenizer(entrances,String.valueOf(','));
			// Blank names are skipped, and entrances are installed only when at least one name was
			// read.
			Entrance[] entrancesArray = new Entrance[st.countTokens()];
			int i=0;
			while(st.hasMoreTokens()){
				String one = st.nextToken().trim();
				if(one.length()>0){
					entrancesArray[i++]=new Entrance(one);
				}
			}
			if(i>0){
				AppContext.installAvailableEntrances(entrancesArray);
			}
		}
		AppContext.installAvailableScanners(ClientUtil.getConfig("devicesInstalledScanner"));
		String fieldOnScreen = ClientUtil.getConfig("fieldOnScreen");
		if(fieldOnScreen!=null && fieldOnScreen.length()>0 ) AppContext.fieldOnScreen = fieldOnScreen;
		String format = ClientUtil.getConfig("materialContentFrmt");
		if(format!=null && format.length()>0) MaterialComp.materialContentFormat = ClientUtil.intValue(format);
		TableCellSearch.installActionMap(KeyStroke.getKeyStroke(KeyEvent.VK_F3,0));
		TextFieldGroup.bgColor = Color.yellow;
		UIManager.put("printOperator",uid.getXm());
		JFrame f = new MainPlatform(licenseUserInfo);
		// The title gets " - " and the account book only when the license name contained a dash;
		// otherwise MainPlatform keeps its own title.
		if(accountBook!=null){
			f.setTitle(new StringBuilder(systemName).append(" - ").append(accountBook).toString());
		}
		return f;
	}
}
