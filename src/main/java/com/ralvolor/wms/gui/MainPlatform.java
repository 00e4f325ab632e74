/*
 * Acts as the client's main window. It extends the framework main platform, builds the navigation
 * tree from the module list stored on the logged-in user, and builds a menu bar in which most
 * entries appear only when the user's purview for a code carries the needed bit. Tree nodes hold a
 * TreeNodeObject with a panel class and module ID, which openModulePane and getModulePane look up
 * later. It also observes downloads of the personal settings file and runs a background thread
 * that re-shows the abnormal-operation tip dialog while the window is visible.
 */
package com.ralvolor.wms.gui;

import com.usun.frame.client.ChangePwdAction;
import com.usun.frame.client.LocalSetting;
import com.usun.frame.client.MethodCallAction;
import com.usun.frame.client.TreeNodeObject;
import com.usun.frame.client.WindowManager;
import com.usun.tools.db.BScriptExecutor;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.bbgl.client.DayStatisticsAction;
import com.ralvolor.wms.stock.client.KtpCrkA;
import com.ralvolor.wms.sys.client.TableFieldMaintainPane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.xsgl.data.Constant;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.CloseAction;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.frame.client.ShowAboutAction;
import com.solrinix.purview.client.QxglPane;
import com.solrinix.purview.data.Purview;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.StatusBar;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class MainPlatform extends com.solrinix.frame.client.MainPlatform implements FileDownloadObserver,Runnable {
	
	/**
	 * Created by the first showTip call that finds records; later calls reuse it and only replace
	 * its content pane.
	 */
	private JDialog tipDialog;
	
	public MainPlatform(String licenseUserInfo) {
		super();
		setName("index");
		status.setMidInfo(licenseUserInfo);
	}
	
	/**
	 * Turns the flat moduleClasses list into nested nodes. parents keeps the last node created at
	 * each depth, and the depth is the count of leading dots. When the user lacks the right,
	 * addChild returns null and that null is stored in parents, so everything placed under a
	 * hidden group is hidden too.
	 */
	@Override
	protected void createChildTree(DefaultMutableTreeNode root) {
		UserInfoData  uid = PurviewManager.single.getUser();
		// The list alternates module ID and class string, so each pass consumes two elements; a
		// list of odd length makes the second next() throw NoSuchElementException.
		Iterator modulesAndClass = ((List)uid.get("moduleClasses")).iterator();
		
		int deep = 0;
		//模块及其类的key为"moduleClasses"
		MutableTreeNode [] parents = new MutableTreeNode[]{root};
		// The parent of this class's package, e.g. com.ralvolor.wms.gui becomes com.ralvolor.wms. Class
		// strings with a leading dot are resolved against it.
		String rootPackage = getClass().getPackage().getName();
		rootPackage=rootPackage.substring(0, rootPackage.lastIndexOf('.'));
		while(modulesAndClass.hasNext()){
			String moduleID = (String)modulesAndClass.next();
			String moduleClass = (String)modulesAndClass.next();
			int slen = moduleClass.length();
			if(slen==0){
				continue;
			}
			if(moduleClass.charAt(0)=='.'){
				int i;
				// After this loop i counts the leading dots; i equal to slen means the string is
				// all dots.
				for(i=1;i<slen && moduleClass.charAt(i)=='.';i++);
				// A pure-dot string such as ".." is a group node without a panel: it goes under
				// parents[1], becomes parents[2], and sets deep so later undotted entries go under
				// it.
				if(i==slen){
					deep = i;
					if(parents.length < deep+1){
						MutableTreeNode [] longerParents = new MutableTreeNode[deep+1];
						System.arraycopy(parents, 0, longerParents, 0, parents.length);
						parents = longerParents;
					}
					MutableTreeNode   node = addChild(parents[deep-1], moduleID,null,null);
					parents[deep] = node;					
				}else{
					// Form "Label(class)" with leading dots, e.g. "..X(.stock.Y)": a panel node
					// that can also hold children, placed under parents[1] and stored as
					// parents[2].
					if(moduleClass.charAt(slen-1)==')'){
						int s = moduleClass.indexOf('(');
						// Requires text before the parenthesis and at least one character inside
						// it; an entry that fails this is dropped, with no node and no change to
						// deep.
						if(s>0 && s<slen-2){
							deep = i;
							if(parents.length < deep+1){
								MutableTreeNode [] longerParents = new MutableTreeNode[deep+1];
								System.arraycopy(parents, 0, longerParents, 0, parents.length);
								parents = longerParents;
							}
							moduleClass=moduleClass.substring(s+1,slen-1);
							MutableTreeNode   node = addChild(parents[deep-1], moduleID,moduleClass.charAt(0)=='.' ? rootPackage:null,moduleClass);
							parents[deep] = node;
						}
					}else{
						// Extra dots move the parent up: with one dot the parent is the current
						// depth, and each further dot goes one level higher. Only one dot is kept,
						// so ".." plus "stock.X" at depth 2 goes under parents[1] as
						// com.ralvolor.wms.stock.X.
						if(i>1){//多于一个dot,它表示的是同一个深度，但与下面一个不同
							moduleClass=moduleClass.substring(i-1);
						}
						// deep is not changed here, so a dotted class entry stays a leaf and the
						// following entries keep the current depth. More dots than the depth
						// allows fall back to the root.
						int parentIndex = deep - (i-1);
						if(parentIndex<0){
							parentIndex = 0;
						}else if(parentIndex>=parents.length){
							parentIndex = parents.length -1;
						}
						addChild(parents[parentIndex],  moduleID,rootPackage,moduleClass);
					}
				}
			}
			else{
				// An undotted string is a full class name, added under the node at the current
				// depth with no package prefix.
				addChild(parents[deep], moduleID,null,moduleClass);
			}
		}
	}
	/**
	 * The day-statistics menu appears when any of the three low bits of the BB100001 purview is
	 * set, and its title comes from that purview's name.
	 */
	@Override
	protected void createMenu() {
		JMenuBar mb = new JMenuBar();
		mb.add(createFileMenu()); 
		Purview p = PurviewManager.single.getUser().getUserPurview("BB100001");
		if(p!=null && ( (p.getQx()&7) !=0)){  
			mb.add(createDayStatisticsTableMenu(p.getQxName()));
		}
		mb.add(createToolMenu());
		mb.add(createWindowMenu());
		mb.add(createHelpMenu());
		
		mb.setBorder(null);
		
		setJMenuBar(mb);
	}
	

	/**
	 * Bit 2 of purview 10030000 gates the pull-outbound item. The other optional items need bit 1,
	 * which is checked through hasUseRight.
	 */
	protected JMenu createFileMenu() {
		JMenu mn = new JMenu("文件(F)");
		mn.setMnemonic('F');
		Purview pur = UserInfoData.single.getUserPurview("10030000");
		if(pur!=null && (2 &pur.getQx())!=0){
		    JMenuItem mi = new JMenuItem(new MethodCallAction("启动一次拉动出库...",this,"启动拉动出库") );
		    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
		    mn.add(mi);   
		}
		JMenuItem mi=  mn.add(new ChangePwdAction("修改密码") );
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		mi = mn.add(new MethodCallAction("清除缓存(R)", this, "refreshCache"));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		pur= UserInfoData.single.getUserPurview("10410003");
		if(hasUseRight(pur)){
			mn.add(new JMenuItem(new KtpCrkA(desktop)));
		}
		mn.addSeparator();
		int cnt = mn.getMenuComponentCount();
		pur = UserInfoData.single.getUserPurview("scriptgo");
		if(hasUseRight(pur)){
			mn.add(new JMenuItem(new MethodCallAction(pur.getQxName().concat("..."),this, "showScriptExector")));
		}
		
		pur = UserInfoData.single.getUserPurview("DBbackup");
		if(hasUseRight(pur)){
			mn.add(new JMenuItem(new MethodCallAction(pur.getQxName().concat("..."),this, "showDBbackup")));
		}
		
		// Shown unless the config value is exactly "0"; a null value also counts as enabled.
		if(!"0".equals(ClientUtil.getConfig("ERP_inteface_mode")) ){
			pur = UserInfoData.single.getUserPurview("DJJKSJJH");
			if(hasUseRight(pur)){
				mn.add(new JMenuItem(new MethodCallAction(pur.getQxName().concat("..."),this, "showInterfaceSQLMaintainPane")));
			}
		}
		if(UserInfoData.single.getYhm().equals("sysadmin")){//隐藏功能
			mn.add(new JMenuItem(new MethodCallAction("模块及其权限定义...",this, "showModulesMaintainPane")));
			mn.add(new JMenuItem(new MethodCallAction("服务调用 ...",this, "callService")));
		}
	
	
		if(PurviewManager.single.existsPurview("showTip", 1)){
			mn.add(new JMenuItem(new MethodCallAction("系统运行异常信息...",this, "showTip")));
			// Started while the menu is built; run waits two seconds and then checks isShowing, so
			// if the window is not visible by then no tip ever appears.
			Thread  t = new Thread(this,"showTip");
			t.start();
		}
		// Recorded before the designer items, so at most one separator goes in front of them, and
		// only when admin items were added after cnt.
		boolean addSeparator = mn.getMenuComponentCount()>cnt;
		
		pur= UserInfoData.single.getUserPurview("T_Design");
		if(hasUseRight(pur)){
			
			if(addSeparator){
				addSeparator = false;
				mn.addSeparator();
			}
			mn.add(new JMenuItem(new MethodCallAction(pur.getQxName().concat("..."),this, "showTicketDesigner")));
		}
		pur= UserInfoData.single.getUserPurview("R_Design");
		if(hasUseRight(pur)){
			if(addSeparator){
				addSeparator = false;
				mn.addSeparator();
			}
			mn.add(new JMenuItem(new MethodCallAction(pur.getQxName().concat("..."),this, "showReportDesigner")));
		}
		// Separates the items added after cnt from Close; with none added, the separator added
		// earlier alone stands before Close.
		if(mn.getMenuComponentCount()>cnt){
			mn.addSeparator();
		}
		mn.add(new JMenuItem(new CloseAction()));
		return mn;
	}

	/**工具菜单
	 */
	private JMenu createToolMenu() {
		JMenu   mn = new JMenu("工具(T)");
		
		List<List> result = ClientUtil.getSqlResult("SELECT title,command,keystroke FROM sys_external_tools ORDER BY orderIndex");
		for(int i=0;i<result.size();i++){
			List<String>  one = result.get(i);
			String title = one.get(0);
			if(title== null || title.length()==0){
				mn.addSeparator();
				continue;
			}
			JMenuItem  mi = new JMenuItem(new ExternalCommandExectionAction(title)) ;
			String actionCommand = one.get(1);
			String serverURL = SecureAccesser.getServerURL();
			String base = serverURL.substring(0,serverURL.indexOf('/', serverURL.indexOf("//")+2));
			actionCommand=actionCommand.replace("$$base", base);
			mi.setActionCommand(actionCommand);
			String keyStroke = one.get(2);
			if(!ClientUtil.isNull(keyStroke)){
				mi.setAccelerator(KeyStroke.getKeyStroke(keyStroke));
			}
			mn.add(mi);
		}
		if(result.size()>0){
			mn.addSeparator();
		}
		mn.setMnemonic(ZCAction.getMnemonic(mn.getText()));
		mn.add(new MethodCallAction("上传我的个人配置(U)", this, "uploadLocalSettings"));
		mn.add(new MethodCallAction("下载我的个人配置(D)", this, "downloadLocalSettings"));
		mn.addSeparator();
		mn.add(new MethodCallAction("显示当前库存情况", this, "ShowCkInfo"));
		mn.add(new MethodCallAction("选项(0)", this, "optionsSet"));
		return mn;
	}
	public void uploadLocalSettings(ZCAction action){
		File  file = LocalSetting.getInstanceForCurrentSystemAndUser().getStoreFile();
		if(file==null || !file.exists()){
			ZCFixPanel.showMessageDialog(this, "配置文件为空，无需上传");
			return ;
		}
		FileUploader.loadFile(this, file);
	}
	public  void ShowCkInfo(ZCAction action){
		ShowPKKcInfoPane blt1 = new ShowPKKcInfoPane();
		blt1.init(action.getName());
	}
	public void downloadLocalSettings(ZCAction action){
		LocalSetting  ls = LocalSetting.getInstanceForCurrentSystemAndUser();
		File   f = ls.getStoreFile();
		// Confirmation is asked only when a non-empty file would be replaced.
		if(f.exists() && f.length()>0){
			if(!ZCFixPanel.isSure(this, "本地配置文件已经存在，是否确定要覆盖?")){
				return;
			}
		}
		FileDownloader.download(this, f,false,this);
	}
	
	/**
	 * Receives the result of downloadLocalSettings and hands the temporary file to LocalSetting as
	 * the new store. The temporary copy is deleted whether or not that succeeds.
	 */
	@Override
	public void notifyFileDownloaded(String fileSource, File tempStore) {
		if(LocalSetting.getInstanceForCurrentSystemAndUser().changeStoreFile(tempStore)){
			ZCFixPanel.showMessageDialog(this, "下载成功");
		}else{
			ZCFixPanel.showMessageDialog(this, "文件另存失败", JOptionPane.ERROR_MESSAGE);
		}
		tempStore.delete();
	}
	public void refreshCache(ZCAction action){
		SysPropertyImpl.reset();
	}
	
	public void optionsSet(ZCAction action){
		OptionsSetPane   pane = new OptionsSetPane();
		pane.showDialog(this, action.getName(),true);
	}

	// 窗口菜单
	private JMenu createWindowMenu() {
		JMenu mn = new JMenu("窗口(W)");
		mn.setMnemonic('W');
		WindowManager.installWindowMenuItems(mn, desktop);
		return mn;
	}

	/**
	 * Each item checks ClientUtil.hasCommandRight on BB100001 separately, so if neither check
	 * passes the menu has no items even though createMenu added it.
	 */
	private JMenu createDayStatisticsTableMenu(String title) {
		JMenu winMenu = new JMenu(title + "(U)");
		winMenu.setMnemonic('U');
		
		if(ClientUtil.hasCommandRight("BB100001", 1)){
			winMenu.add(new JMenuItem(new DayStatisticsAction()));
		}
		if(ClientUtil.hasCommandRight("BB100001", 6)){
			winMenu.add(new JMenuItem(new SealOrUnsealAction()));
		}

		return winMenu;
	}

	protected JMenu createHelpMenu() {
		JMenu mn = new JMenu("帮助(H)");
		mn.setMnemonic('H');
		mn.add(new JMenuItem(new ShowAboutAction()));
		mn.addSeparator();
		mn.add(new ViewLogA("程序执行日志(M)...", 0));
		if(UserInfoData.single.getYhm().equals("sysadmin")){//隐藏功能
			mn.add(new ViewLogA("数据库操作日志...", -1));
			mn.add(new ViewLogA("控制台输出日志(M)...", -2));
		}
		return mn;
	}
	
	/**
	 * Returns null and adds nothing when parent is null or the user lacks the right.
	 */
	private MutableTreeNode  addChild(MutableTreeNode parent,String moduleID,String pn,String panelClass){
		if(parent==null){
			return null;
		}
		MutableTreeNode  node = createPurviewTreeNode(moduleID,pn,panelClass);
		if(node!=null){
			parent.insert(node, parent.getChildCount());
		}
		return node;
	}
	/**
	 * The node label is the purview name. With a panel class, the user object is a TreeNodeObject
	 * whose class is prefixed by pn when pn is non-empty, e.g. "com.ralvolor.wms" plus ".stock.X".
	 * Without a panel class, the node is a plain group label.
	 */
	private MutableTreeNode   createPurviewTreeNode(String moduleID,String pn,String panelClass){
		MutableTreeNode node = null;
		Purview pur = UserInfoData.single.getUserPurview(moduleID);
		if(hasUseRight(pur)){
			String arg = pur.getQxName();
			if(panelClass!=null){
				if(pn!=null && pn.length()>0){
					panelClass = pn.concat(panelClass);
				}
				node =  new DefaultMutableTreeNode(new TreeNodeObject(arg, panelClass,moduleID));
			}
			else{
				node = new DefaultMutableTreeNode(arg);
			}
		}
		return node;
	}
	
	public boolean hasUseRight(Purview pur){
		if(pur!=null && (1 &pur.getQx())!=0){
			return true;
		}
		return false;
	}
	
	
	
	public void showScriptExector(ZCAction action) {
		int catalog = -3;
		ZCFixPanel.showWithDialog(this, action.getName(), false, new BScriptExecutor( catalog));
	}
	public void showDBbackup(ZCAction action) {
		DBbackup dbbackup = new DBbackup();
		ZCFixPanel.showWithDialog(this, action.getName(), false, dbbackup);
	}
	
	public void showTicketDesigner(ZCAction action){
		TicketDesigner.showIt();
	}
	
	public void showFieldsMaintainPane(ZCAction action){
		final TableFieldMaintainPane   mp = new TableFieldMaintainPane();
		ZCFixPanel.showWithDialog(this, action.getName(),false,  mp);
	}
	
	@Override
	protected StatusBar createStatusBar() {
		StatusBar sb = super.createStatusBar();
		JComboBox   entrances =  AppContext.getWMCSEtranceComponent();
		if(entrances!=null && entrances.getItemCount()>0){
			sb.add(entrances);
		}
		return sb;
	}
	
	/**
	 * Builds the root-first path to the module's node by walking getParent and using addFirst,
	 * then selects it. It returns the content pane of the frame the desktop has selected right
	 * afterwards, or null when no leaf carries the module ID.
	 */
	public  Container   openModulePane(String moduleID){
		DefaultMutableTreeNode node = findNodeByModule((TreeNode)tree.getModel().getRoot(),moduleID);
		if(node==null){
			return null;
		}
		LinkedList<TreeNode>nodePath = new  LinkedList<TreeNode>();
		
		TreeNode parent = node;
		while(parent!=null){
			nodePath.addFirst(parent);
			parent=parent.getParent();
		}
		
		
		TreePath path = new TreePath(nodePath.toArray());
		tree.setSelectionPath(path);
		
		return desktop.getSelectedFrame().getContentPane();
		
	}
	
	public Container getModulePane(String moduleID){
		DefaultMutableTreeNode node = findNodeByModule((TreeNode)tree.getModel().getRoot(),moduleID);
		if(node==null){
			return null;
		}
		TreeNodeObject   targetNodeObject =	(TreeNodeObject) node.getUserObject();
		return targetNodeObject.getComponent();
	}

	/**
	 * Searches depth-first in child order and matches only leaves whose user object is a
	 * TreeNodeObject with this module ID; the first match wins. A panel node that has children is
	 * searched into but is never matched itself.
	 */
	private DefaultMutableTreeNode findNodeByModule(TreeNode rootNode,String moduleID){
		DefaultMutableTreeNode found=null;
		int childCount = rootNode.getChildCount();
		for(int i=0;i<childCount;i++){
			TreeNode child = rootNode.getChildAt(i);
			if(child.isLeaf()){
				if(child instanceof DefaultMutableTreeNode){
					DefaultMutableTreeNode normalNode = (DefaultMutableTreeNode) child;
					Object userObject = normalNode.getUserObject();
					if(userObject instanceof TreeNodeObject){
						TreeNodeObject   myNodeObject =(TreeNodeObject)userObject;
						if(moduleID.equals(myNodeObject.getModuleID())){
							found=normalNode;
							break;
						}
					}
				}
			}else{
				found = findNodeByModule(child, moduleID);
				if(found!=null){
					break;
				}
			}
		}
		return found;
	}
	
	
	public void showInterfaceSQLMaintainPane(ZCAction action){
		ZCFixPanel.showWithDialog(this, action.getName(),false,  new InterfaceSQLMaintainPane());
	}
	public void showModulesMaintainPane(ZCAction action){
		final QxglPane mp = new QxglPane();
		mp.loadData(null);
		mp.getMainTable().setVisibleRowCount(25);
		mp.setReportTitle(action.getName());
		ZCFixPanel.showWithDialog(this, action.getName(),false,mp);
	}
	 
	 /**
	  * Runs as the tip thread: after a two-second wait it queues showTip once an hour until the
	  * window stops showing or the thread is interrupted.
	  */
	 public void  run(){
		 try {
			Thread.sleep(2000l);//延迟2秒关系不大
		 } catch (InterruptedException e) {
			 return;
		 }
		 while(this.isShowing()){
			 // showTip builds Swing components, so it is run on the event dispatch thread.
			 SwingUtilities.invokeLater(new Runnable(){
				 public void run(){
					 showTip(null);
				 }
			 });
			 try {
				Thread.sleep(3600l*1000);
			 } catch (InterruptedException e) {
				 return;
			 }
		 }
	 }
	 
	 /**
	  * When the server returns records, they are shown in a seven-column table. An empty result
	  * shows nothing, and a failed request only prints the returned value to standard error.
	  */
	 public void showTip(ZCAction action){
		 ObjectFromServlet ofs=SecureAccesser.commitRequest(Catalog.YEWU_ZLGL, 15, null);
		 if(ofs.isSuccess()){
			 Vector records =(Vector) ofs.getReturnedValue();
			 if(records.size()>0){
				 Object [] os={"类别",ClientUtil.getString("cpbh"),ClientUtil.getString("cpmc"),
						 ClientUtil.getString("gysjc"),ClientUtil.getString("sdsz"),ClientUtil.getString("sjsz"),"差异数"};
				 boolean [] zs={false,false,false,false,false,false,true};
				 MainPaneRoot x = new MainPaneRoot(os,"",zs );
				 x.setReportTitle("系统运行异常提醒表");
				 x.loadDataToTable(records);
				 // Reusing the dialog means the hourly checks update one window instead of
				 // stacking new ones.
				 if(tipDialog!=null){
					 tipDialog.setContentPane(x);
					 tipDialog.setVisible(true);
				 }else{
					 x.setPreferredSize(new Dimension(800, 400));	
					 x.setPreferredSize(new Dimension(800, 400));
					 tipDialog = ZCFixPanel.showWithDialog(this, x.getReportTitle(), false, x);
				 }
			 }
		 }else{
			 System.err.println(ofs.getReturnedValue());
		 }
	 }
	 
	 
	//启动拉动出库
    public void 启动拉动出库(ZCAction action){
    	
    	String 最近拉动出库时间 = ClientUtil.getSingleField("SELECT zjldcksj FROM dual", null);
    	
		boolean sure = ZCFixPanel.isSure(this, "最近启动时间为："+最近拉动出库时间+"\n确认是否此时要拉动一次？");
		if(sure){
			// Sent only after the user confirms; the success message depends on
			// SecureAccesser.isSuccess accepting the result.
			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_XSGL,Constant.OPR_生成拉动出库单, null);
			if(SecureAccesser.isSuccess(ofs, this)){
				ZCFixPanel.showMessageDialog(this, "操作成功");
			}
		}
    }
   public void callService(ZCAction action){
		TestService mp = new TestService();
		ZCFixPanel.showWithDialog(this, action.getName(), false, mp);
	}
}
